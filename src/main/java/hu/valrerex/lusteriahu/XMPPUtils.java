/*
 * Splits an XMPP address: getUid returns the text before the first '@', and getUser returns the
 * text after the first '/'.
 */
package hu.valrerex.lusteriahu;

public class XMPPUtils {
	public static final String getUid(String Jid)
	{
		// With no '@', indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		return Jid.substring(0,Jid.indexOf('@'));
	}
	
	public static final String getUser(String jid) {
		// With no '/', indexOf gives -1, the start becomes 0, and the whole string is returned.
		return jid.substring(jid.indexOf('/')+1);
	}
}
