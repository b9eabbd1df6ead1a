/**
 * Prints debug lines only when both the global Settings.debugFlag and the caller's own flag are
 * true, while error always prints with a fixed prefix.
 */
public class Debug{
    public static void print(boolean objectDebug, String message){
        if( Settings.debugFlag && objectDebug )
            System.out.println(message);
    }
    public static void print(boolean objectDebug, byte[] message){
        if( Settings.debugFlag && objectDebug ) System.out.println(new String(message));
    }
    
    public static void error(String message){ System.out.println("*** Error: "+ message); }
}
