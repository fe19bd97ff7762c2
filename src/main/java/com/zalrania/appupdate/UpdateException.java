/*
 * A checked exception that carries a numeric state code with its message; toString lists state,
 * message and class name on separate lines.
 */
package com.zalrania.appupdate;

/**
 * =================================
 * <p>
 * 更新异常类
 * <p>
 * =================================
 */

public class UpdateException extends Exception {


    public UpdateException(String message, int state) {
        super(message);
        this.state = state;
    }

    /**
     * The -1 initializer is always overwritten by the only constructor, and state is exposed only
     * through toString.
     */
    private int state = -1;


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UpdateException{");
        sb.append("state=").append(state).append('\n');
        sb.append("message=").append(this.getMessage()).append('\n');
        sb.append(this.getLocalizedMessage() != null ? this.getClass().getName() + ": " + this.getLocalizedMessage() : this.getClass().getName());
        sb.append('}');
        return sb.toString();
    }
}
