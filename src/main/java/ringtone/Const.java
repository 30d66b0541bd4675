/*
 * Static globals sharing the pending tone choice, custom type codes and rating threshold.
 */
package ringtone;

public class Const {

	public static String selTone, selFile,selUrl;
	public static int selType = 0;
	public static final int	TYPE_CONTACT = 104,TYPE_SHARE = 105;
	public static int rateCnt = 2;
	public static String data = "data";
}
