/*
 * Fetches a server reply as a byte array over one of four transports: HTTP GET, HTTP POST, a
 * generic StreamConnection, or an HTTP/1.0 request written by hand to a socket. Each request
 * method opens its connection and reports numbered progress steps and byte counts to the
 * HTTPConnectionListener. It then reads either the length the server announces or up to 16384
 * bytes until end of stream, and returns an array trimmed to the bytes read. get and post keep
 * their connection and streams in fields so that closeConnection, also callable from another
 * thread, can abort them. setHTTPConnectionListener must be called first, because every request
 * method calls the listener without a null check.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class HTTPengine {
    /**
     * Number of bytes in the reply that get or post last returned.
     */
    int replyLength=0;
    /**
     * Cap of 16384 bytes on a reply whose length the server does not announce, and the buffer size
     * for the stream and socket reads.
     */
    private final int maxReplyLength=1024*16;
    /**
     * Held in fields rather than locals so closeConnection can close them from another thread
     * while get or post is blocked reading.
     */
    HttpConnection theHttpConnection;
    InputStream theInputStream;
    OutputStream theOutputStream;
    HTTPConnectionListener anHTTPConnectionListener;

    public void setHTTPConnectionListener(HTTPConnectionListener httpCL){
        anHTTPConnectionListener = httpCL;
    }

    // request methods accepted by QueryServer.query
    static final int  GET   = 0;
    static final int  POST  = 1;
    static final int  STREAM = 2;
    static final int  GET_SOCKET = 3;


    /**
     * Sends query after a '?' appended to uri and returns the body; throws IOException when the
     * status is not 200 or an unannounced-length reply is empty, and the finally resets the byte
     * count and closes connection and stream in every case.
     */
    public byte[] get(String uri, String query) throws Exception {

        // Cleared so that, if open fails, closeConnection in the finally does not touch objects
        // left from an earlier request.
        theHttpConnection=null;
        theInputStream=null;

        byte[] buf = null;

        try {
            anHTTPConnectionListener.setProgress(1);
            // The true flag asks the platform to raise timeout exceptions on blocked operations.
            theHttpConnection = (HttpConnection)Connector.open(uri+"?"+query, Connector.READ, true);
            theHttpConnection.setRequestMethod(HttpConnection.GET);
            theHttpConnection.setRequestProperty("User-Agent", "Jteletext 2005 quellicheilcell");
            theHttpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            theHttpConnection.setRequestProperty("Connection", "Keep-Alive");
            theHttpConnection.setRequestProperty("va","in-mona");
            anHTTPConnectionListener.setProgress(2);
            // THIS instruction *DOES* send request to server
            // The response code is saved in int res
            int res = theHttpConnection.getResponseCode();
            if( res != HttpConnection.HTTP_OK ){
                theHttpConnection.close();
                throw new IOException("Server response not OK\n" +
                        uri + " replied with status\n" + String.valueOf(res));
            }
            anHTTPConnectionListener.setProgress(3);
            theInputStream = theHttpConnection.openInputStream();
            anHTTPConnectionListener.setProgress(4);
            // on this variable will be stored the length of the content resource
            int reportedLength;
            // getLength returns a long, narrowed to int here
            reportedLength = (int)theHttpConnection.getLength();

            // getLength returns -1 when the server sends no Content-Length, which takes the else
            // branch.
            if( reportedLength>0 ){
                // server reports the length of the content ==> we read it all
                anHTTPConnectionListener.setReceivedBytes(reportedLength);
                buf = new byte[reportedLength];
                // readFully blocks until all reportedLength bytes arrive and throws EOFException
                // if the stream ends earlier.
                new DataInputStream(theInputStream).readFully(buf);
                replyLength = reportedLength;
                anHTTPConnectionListener.setProgress(5);
            }
            else{
				// server does not report the length of the content ==> we accept
				// anything. Read until either an error or the -1 marker occurs

				// The Content-Length header may be missing also for small
				// returned contents => reportedLength==0 does not mean
				// "null-length content"
				buf = new byte[maxReplyLength];
				int data;
				// the timer closes the connection after timeout milliseconds,
				// which ends the read loop below
				final int timeout = 5000;
				boolean timerOver = false;
				// Used only in this branch: an unannounced reply ends only when the server closes,
				// so after 5000 ms the timer closes the connection itself.
				final Timer timer = new Timer();
				timer.schedule(
					new TimerTask() {
						public void run() {
                                                        try{
                                                           Debug.print(true,">> >> >> >> >>>> >> >> HTTP connection was closed!!");
                                                           theHttpConnection.close();
						        }catch(Exception e){}
                                                        timer.cancel();
						}
					}, timeout );

				int counter=0;
					while( (!timerOver) && ((data=theInputStream.read())!=-1) && counter<maxReplyLength) {
					buf[counter++] = (byte)data;
					// Every 50 bytes the progress step rises by one, e.g. after 150 bytes it has
					// gone from 4 to 7.
					if( counter%50==0 ) {
						anHTTPConnectionListener.setProgress(1+anHTTPConnectionListener.getProgress());
						anHTTPConnectionListener.setReceivedBytes(counter);
					}
					anHTTPConnectionListener.setReceivedBytes(counter);
				} // while

				// Stops the pending close once the reply has ended in time, so the timer thread
				// does not fire after get returns.
				timer.cancel(); // if server lasts more than timeout milliseconds ...
				// An empty body counts as a failure, which QueryServer.query retries.
				if( counter==0 ) throw new IOException("Null reply length: Server response not OK");
				replyLength = counter;
				// Copies into an array of exactly counter bytes, e.g. 120 bytes read give a
				// 120-byte result instead of the 16384-byte buffer.
				byte[] b2 = new byte[replyLength];
				for( int i=0; i<replyLength; i++ ) {
					b2[i] = buf[i];
				}
				buf = b2;
			} // else

			anHTTPConnectionListener.setProgress(9);
		} // try
        finally{
            // Runs on success and failure alike; with QueryServer as listener this resets the
            // title to Bytes: 0.
            anHTTPConnectionListener.setReceivedBytes(0);
			closeConnection();
        }
        return buf;
    }// get
                                                                                
    /**
     * Writes query as the request body to uri and returns the reply body, with the same length
     * handling as get but no read timer, and progress steps every 200 bytes.
     */
    public byte[] post(String uri, String query) throws IOException {
        theHttpConnection=null;
        theInputStream=null;
        theOutputStream=null;
	anHTTPConnectionListener.setProgress(1);
        byte[] buf = null;
        try {
            theHttpConnection = (HttpConnection)Connector.open(uri, Connector.READ_WRITE, true);
            theHttpConnection.setRequestMethod(HttpConnection.POST);
            theHttpConnection.setRequestProperty("User-Agent","Jteletext client® - Nemo 2004");
            theHttpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            theHttpConnection.setRequestProperty("Accept-Charset","iso-8859-5, unicode-1-1");

            theOutputStream = theHttpConnection.openOutputStream();
            // getBytes uses the platform default encoding.
            theOutputStream.write(query.getBytes());
            // Closing the stream ends the body before getResponseCode sends the request and waits
            // for the status.
            theOutputStream.close();
            anHTTPConnectionListener.setProgress(2);

            int res = theHttpConnection.getResponseCode();
            if( res != HttpConnection.HTTP_OK ) {
                if( theInputStream != null ) theInputStream.close();
                theHttpConnection.close();
                throw new IOException("Server response not OK");
            }
            anHTTPConnectionListener.setProgress(3);
            theInputStream = theHttpConnection.openInputStream();
            anHTTPConnectionListener.setProgress(4);
            // on this variable will be stored the length of the content resource
            int reportedLength;
            // getLength returns a long, narrowed to int here
            reportedLength = (int)theHttpConnection.getLength();
            if( reportedLength>0 ){
                // server reports the length of the content ==> we read it all
                anHTTPConnectionListener.setReceivedBytes(reportedLength);
                buf = new byte[reportedLength];
                new DataInputStream(theInputStream).readFully(buf);
                replyLength = reportedLength;
                anHTTPConnectionListener.setProgress(5);
            }
            else{
				// server does not report the length of the content ==> we accept anything.
				// read until either an error or the -1 marker occurs
				buf = new byte[maxReplyLength];
				int data;
				int counter=0;
				while( ((data=theInputStream.read())!=-1) && counter<maxReplyLength ) {
					buf[counter++] = (byte)data;
					if( counter%200==0 ) {
						anHTTPConnectionListener.setProgress(1+anHTTPConnectionListener.getProgress());
						anHTTPConnectionListener.setReceivedBytes(counter);
					}
				} // while
				if( counter==0 ) throw new IOException("Null reply length: Server response not OK");
				replyLength = counter;
				byte[] b2 = new byte[replyLength];
				for( int i=0; i<replyLength; i++ ) {
					b2[i] = buf[i];
				}
				buf = b2;
			} // else

		} // try
        finally{
            // Step 9 is reported even when the request failed; step 10 only after success.
            anHTTPConnectionListener.setProgress(9);
			closeConnection();
        }
        anHTTPConnectionListener.setProgress(10);
        return buf;
    }// post
    
    /**
     * Opens uri?query as a generic StreamConnection with no request method or headers set, reads
     * until end of stream or 16384 bytes, and returns a trimmed copy or throws IOException on an
     * empty reply.
     */
    public byte[] getViaStreamConnection(String uri, String query) throws IOException {

        StreamConnection theStreamConnection=null;
        InputStream is = null;
        int counter=0;
        byte[] buf = new byte[maxReplyLength];
        int data;
        byte[] b2=null;

        try {
               anHTTPConnectionListener.setProgress(1);
               theStreamConnection = (StreamConnection)Connector.open(uri+"?"+query);
               anHTTPConnectionListener.setProgress(2);
               is = theStreamConnection.openInputStream();

               anHTTPConnectionListener.setProgress(3);
               // Progress rises by one every 200 bytes, e.g. 600 bytes move it from 3 to 6.
               while( ((data=is.read())!=-1) && counter<maxReplyLength) {
                      buf[counter++] = (byte)data;
                      if( counter%200==0 ){
                         anHTTPConnectionListener.setProgress(1+anHTTPConnectionListener.getProgress());
                         anHTTPConnectionListener.setReceivedBytes(counter);
                      }
               }
               if( counter==0 ) throw new IOException("null reply length");

               anHTTPConnectionListener.setProgress(10);

               b2=new byte[counter];  
               for ( int i=0; i<counter; i++ )
                     b2[i] = buf[i];
        }
        finally
        {
           // Closes whatever was opened, on success and failure alike; closeConnection does not
           // see these locals.
           if (is != null)
              is.close();
           if (theStreamConnection!=null)
              theStreamConnection.close();
        }

        return b2;
    }
    
    /**
     * Sends a hand-built HTTP/1.0 GET over a socket to port 80. Returns the raw reply, with the
     * status line and headers included. closeConnection cannot reach this socket; it is closed on
     * every exit.
     */
    public byte[] getViaSocket(String uriInput, String query) throws IOException {
        int counter=0;
        byte[] buf = new byte[maxReplyLength];
        int data;
        
                    String uri = uriInput + "?" + query;
                    Debug.print(true,"uri is " + uri);
                    // skip the "http://" prefix
                    String host = uri.substring(7, uri.indexOf('/',8));
                    Debug.print(true,"Host is " + host);
                    String res = uri.substring(7+host.length(), uri.length());
                    Debug.print(true,"resource is " + res);
                    // HTTP/1.0 lets the server close the connection after the reply, which is what
                    // ends the read loop below.
                    String reqString = "GET " + res + " HTTP/1.0\r\nUser-Agent: nemo-2004\r\n"+"Host: "+host+"\r\n"+"\r\n\r\n";
                    Debug.print(true,"request string is " + reqString);
                    anHTTPConnectionListener.setProgress(1);
                    // Connects to port 80 of host, without timeout exceptions (false).
                    StreamConnection theSocketConnection = (StreamConnection)Connector.open("socket://"+host+":80", Connector.READ_WRITE, false);
                    OutputStream out = null; InputStream in = null;
                try {
                    anHTTPConnectionListener.setProgress(2);
                    out = theSocketConnection.openOutputStream(); DataOutputStream dataOutput = new DataOutputStream(out);
                    dataOutput.write(reqString.getBytes(), 0, reqString.length());
                    dataOutput.flush();

                    anHTTPConnectionListener.setProgress(3);
                    in = theSocketConnection.openInputStream(); DataInputStream dataInput = new DataInputStream(in);
                    anHTTPConnectionListener.setProgress(4);

                    while( ((data=dataInput.read())!=-1) && counter<maxReplyLength) {
                        Debug.print(false,"Retreiving data (len="+counter+")....");
                              buf[counter++] = (byte)data;
                              if( counter%200==0 ){
                                 anHTTPConnectionListener.setProgress(1+anHTTPConnectionListener.getProgress());
                                 anHTTPConnectionListener.setReceivedBytes(counter);
                              }
                    }
                    
                    if( counter==0 ) throw new IOException("null reply length");
                    anHTTPConnectionListener.setProgress(10);

                    byte b2[]=new byte[counter];
                    for ( int i=0; i<counter; i++ )
                         b2[i] = buf[i];
                    return b2;
                } finally {
                    if (in != null) in.close();
                    if (out != null) out.close();
                    theSocketConnection.close();
                }
    }

   /**
    * Closes the output stream, input stream and connection held in the fields, in that order;
    * called from the finally blocks of get and post and by QueryServer.job to abort a blocked
    * read, and a failed close stops the sequence and only prints a debug line.
    */
   public void closeConnection(){
      try{
         if( theOutputStream != null ) theOutputStream.close();
         if( theInputStream != null ) theInputStream.close();
         if( theHttpConnection != null ) theHttpConnection.close();
      }
        catch(Exception e){
          Debug.print(true, "Error canceling connection");
      }
   }
}
