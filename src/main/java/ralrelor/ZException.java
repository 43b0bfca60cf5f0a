package ralrelor;

/**
 * Exception to signal an error in the processed Z text
 * <br>There are various causes: illegal Z text, Z text outside
 *   parser scope, or indeed scope of the translator itself
 * <br>Hence the exception needs to be caught wherever
 *   parsing is started as a task
 * <br>
 * 
 */

class ZException extends Exception
{
	/**
	 * The reason becomes the message. The UI shows only the text after the first colon of
	 * toString.
	 */
	ZException (String reason)
	{ super(reason);}
}
