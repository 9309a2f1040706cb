/*
 * Stand-in of the host platform's ISV information: the id comes from the system property kd.isv.id.
 */
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id", "kd"));
    }
}
