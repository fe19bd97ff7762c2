/*
 * Stand-in for the handle of an obfuscated outside SDK (package com.b.a) that no registry serves.
 * Nothing registers with this stand-in, so unregistering has nothing to release.
 */
package com.b.a;

public class b {

    public void unregister(Object object) {
    }
}
