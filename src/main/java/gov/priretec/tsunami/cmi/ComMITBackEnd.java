/*
 * One instance acts as the client of a small line-based server on a fixed loopback port, and hosts
 * that server itself when no other process answers there. On the host side a listener thread
 * accepts each connection and hands it to a new response thread, and each query line gets exactly
 * one reply line. queryClient sends one line and waits for one reply, so the public query methods
 * block until the server answers or the connection fails. killCBE asks the server to stop and then
 * closes this side's socket, so no query can follow it.
 */
package gov.priretec.tsunami.cmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Connects to a ComMITBackEnd (CBE) on the local machine; if none answers
 * on the port, starts a CBE listener thread here and connects to it.
 * The CBE answers simple text queries such as which site is active.
 */
public class ComMITBackEnd 
{
	/**
	 * Client and server both use this port on the loopback address, so only processes on the same
	 * machine can connect.
	 */
	public static final int PORT = 4414;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private CBEListenerThread CBElistener = null;
    /**
     * Refers only to the response thread for the latest accepted connection; earlier ones keep
     * running.
     */
    private CBEResponseThread CBEresponse = null;
    
    public ComMITBackEnd() 
    {
		boolean foundBE = false;
    	try {
			InetAddress addr = InetAddress.getLoopbackAddress(); // Client and server are on the same machine
            clientSocket = new Socket(addr, PORT);
            foundBE = true;
            System.out.println("Found existing CBE...");
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			// this is okay - means that a Back End is not found
            foundBE = false;
            System.out.println("Starting new CBE...");
		}
        // The connection was refused, so the server is started in this process and one more
        // connection is tried; if that also fails clientSocket stays null.
        if (!foundBE)
        {
        	this.launchCBE();
	        try {
				InetAddress addr = InetAddress.getLoopbackAddress(); // Client and server are on the same machine
	            clientSocket = new Socket(addr, PORT);
	            foundBE = true;
	            System.out.println("Connected to CBE...");
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
			}  catch (IOException ioe) {
				ioe.printStackTrace();
			}
        }
            
    }
    
    private void launchCBE()
    {
        try {
            // Binds only to the loopback address; a zero backlog lets ServerSocket use its default
            // queue length.
            serverSocket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("Could not listen on port: " + PORT);
            e.printStackTrace();
            // Another process holds the port, so the constructor's connect attempt reaches it.
            return;
        }
    	CBElistener = this.new CBEListenerThread();
    	CBElistener.start();
		try {
			// Gives the listener thread a second to start before the constructor connects.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		// If binding failed the method returned above, so a server socket is bound here.
		if (serverSocket == null)
        	this.launchCBE();
    }
    
    public void killCBE()
    {
    	System.out.println("killing CBE...");
    	this.queryClient("die");
    	// give the back end time to shut down, then close the client socket
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
        try
    	{
            System.out.println("closing clientSocket...");
            clientSocket.close();
        } catch (IOException ex) {
		    ex.printStackTrace();
		}
    }
    
    public String checkMOST()
    {
    	String outputLine = this.queryClient("chking MOST");
    	return outputLine;
    }

    public boolean MOSTRunning()
    {
    	boolean isRunning = true;
    	// An empty reply counts as not running; it comes from a null site name on the first query,
    	// a closed stream or an I/O error.
    	String response = this.queryClient("running");
    	if (response.length() == 0)
    		isRunning = false;
    	return isRunning;
    }

    /**
     * Opens new stream wrappers around the same socket on each call and reads exactly one line; a
     * closed stream or an IOException yields an empty string.
     */
    private String queryClient(String query)
    {
    	StringBuffer sb = new StringBuffer();
        try {
            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            System.out.println("in ComMIT, sent: " + query);
        	out.println(query);
            String inputLine = in.readLine();
            if (inputLine != null)
            {
	            System.out.println("in ComMIT, rec'd: "+ inputLine);
	            sb.append(inputLine);
            }
        } catch (IOException ex) {
			ex.printStackTrace();
		}
		return sb.toString();
    }
    
    public class CBEListenerThread extends Thread
    {
    	private volatile boolean listening;
    	
    	public CBEListenerThread()
    	{
    		super();
    		listening = true;
    	}
    	
    	public void setListening(boolean l)
    	{   
    		listening = l;
    	}
    	
    	public void run()
    	{
    		// Each accepted connection gets its own response thread; the flag is checked only
    		// between accepts.
    		while (listening) 
    		{
	            try { 
	            	CBEresponse = new CBEResponseThread(serverSocket.accept());
	            	CBEresponse.start();
	        	} catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            System.out.println("CBEListenerThread: not listening");
            try {
            	serverSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
    }
    
    // CBEResponseThread: answers the queries a ComMIT client sends through the socket
    // ("chking MOST", "running", "die"), one reply line per query.

    public class CBEResponseThread extends Thread 
    { 
    	private Socket socket = null;
    	private boolean terminated;
    	
		public CBEResponseThread(Socket socket) 
		{ 
	        super("CBEResponseThread");
	        terminated = false;
	        this.socket = socket; 
	    } 

		public void setTerminated(boolean term)
		{
        	terminated = term;
		}
		public void run() 
		{ 
			try { 
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true); 
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
				// outputLine lives across loop turns, so an unknown query, or "running" while the
				// site name is null, resends the previous reply, or an empty line if there was
				// none.
				String inputLine, outputLine = "";

				// approach is this: server should stay alive to talk to the client(s) for
				//   as long as the Manager is alive
				while ((terminated != true) && ((inputLine = in.readLine()) != null)) 
				{ 
					System.out.println("in CBEResponseThread, from ComMIT, rec'd: " + inputLine);
					// step 1: was it chking MOST?
					// answer with "hello"
					
					if (inputLine.equals("chking MOST"))
					{
						outputLine = "hello";
					}
					else if (inputLine.equals("running"))
					{
						// Reads the site shared through CMIUtil, so the reply reflects whatever
						// site the host process last set.
						String name = CMIUtil.currentSiteInfo.getName();
						if (name != null)
							outputLine = name;
					}
					else if (inputLine.equals("die"))
					{
						//terminate myself
						CBElistener.setListening(false);
						// Closing the server socket ends the listener's blocked accept.
						serverSocket.close();
						// After the reply below is sent, this thread's loop ends; the listener is
						// also told to stop accepting.
						this.setTerminated(true);
						outputLine = "dying...";
					}
					
					System.out.println("in CBEResponseThread, from CBE, sent: " + outputLine);
					out.println(outputLine);
				} 
				// Reached when the client closes its socket or after "die"; both streams and the
				// socket are closed here.
				System.out.println("CBEResponseThread: terminated");
				out.close(); 
				in.close(); 
				socket.close(); 
			} catch (IOException e) { 
				e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    } 
    }

    public static void main(String[] args) 
    {
    }

}
