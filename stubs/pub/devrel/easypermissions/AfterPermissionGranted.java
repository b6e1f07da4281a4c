/*
 * Stand-in for pub.devrel.easypermissions.AfterPermissionGranted of EasyPermissions 2.x (the
 * android.support build; the only one served is the AndroidX 3.0.0). It marks the method that
 * EasyPermissions.onRequestPermissionsResult runs once every permission of the request code given
 * here is granted. The method takes no arguments.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
