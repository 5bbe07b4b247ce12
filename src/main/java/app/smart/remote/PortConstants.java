/*
 * Groups three mutable static port numbers, 5020 to 5022, under the nested Ports class.
 */
package app.smart.remote;

/**
 * description : 端口管理类<br/>
 */
public class PortConstants {
    public static class Ports{
        public static int firstPort = 5020;
        public static int secondPort = 5021;
        public static int thirdPort = 5022;
    }
}
