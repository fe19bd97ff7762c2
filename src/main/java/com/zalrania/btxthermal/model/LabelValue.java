/*
 * Plain pair of a label string and a value string.
 */
package com.zalrania.btxthermal.model;

public class LabelValue {
    public String label;
    public String value;
}
