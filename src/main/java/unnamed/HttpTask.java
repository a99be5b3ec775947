package unnamed;

import java.util.Vector;

/**
* An object which performs a Http Post to a given domain
*/
public final class HttpTask
{
    private volatile Object result;

    /**
    * Start the Task and set running on a seperate thread
    * @param arg The argument requried for the host
	* @param server The URL of the server
	* @param serverRequests A vector of objects to send to the host.
    */
    public final void start(Object arg, String server, Vector serverRequests) 
    {
        // Clear any earlier result before the new thread starts, so await cannot return a
        // stale value.
        result = null;
        new HttpPostTask().startTask(this, arg, server, serverRequests);
    }

    /**
    * Wait for the result of the task
    * @param timeoutMsec The time to wait for a result
    */
    public final ObjectStreamer await(long timeoutMsec) throws Exception 	
	{
        long timeLeft = timeoutMsec;
        
		// Check if the task has completed
        while ((timeLeft -= 50) > 0 && result == null) 
		{
			try
			{
				// If not, wait a while, then try again
				Thread.currentThread().sleep(50);
			} 
			catch(InterruptedException e) 
            {
                throw e;
            }
        }
		
		// Determine the nature of the return
        if (result != null) 
		{
            // A SecurityException is rethrown unchanged, other exceptions are wrapped with code
            // 10, and on timeout null is returned.
            if (result instanceof Exception) 
			{
                if (result instanceof SecurityException) {
                    throw (Exception) result;
                } 
				else 
				{
                    // Wrap other exceptions
                    throw ErrorReplyException.wrap(10, (Exception) (result));
                }
			}
        }
		
		// Return the result
        return (ObjectStreamer) result;
    }

     /**
    * Set the return value for the task
    * @param res The response or exception the task has produced
    */
    public final void setResult(Object res) 
	{
        result = res;
    }
}
