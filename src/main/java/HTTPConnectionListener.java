/**
 * Callback through which HTTPengine reports progress steps and received byte counts during a
 * request.
 */
public interface HTTPConnectionListener{
   public void setProgress(int n);
   public int getProgress();
   public void setReceivedBytes(int n);
}
