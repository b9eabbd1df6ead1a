/**
 * Checked exception QueryServer.query throws when the user cancels a running query.
 */
public class QueryCanceledException extends Exception{
    QueryCanceledException(String s){ super(s); }
}
