/*
 * Turns a pushed alarm's type string into LIVE, PLAYBACK or NONE, and gives a display name back.
 */
package remote.iWatchDVR;

/**
 * What a pushed alarm asks to watch: its `type` is a number ("2") or a name ("live").
 */
public class PushNotificationWatchType
{
	public static final int NONE = 0;
	public static final int LIVE = 2;
	public static final int PLAYBACK = 3;

	int mType = NONE;

	public void parse(String type)
	{
		// Reset first, so null, empty or unknown text leaves NONE rather than the previous type.
		mType = NONE;
		if (type == null)
			return;
		type = type.trim();
		// Names ignore case and digits must match exactly after trimming: " Live " is LIVE, "02"
		// is NONE.
		if (type.equalsIgnoreCase("live") || type.equals("2"))
			mType = LIVE;
		else if (type.equalsIgnoreCase("playback") || type.equals("3"))
			mType = PLAYBACK;
	}

	public int getType()
	{
		return mType;
	}

	@Override
	public String toString()
	{
		switch (mType)
		{
		case LIVE:
			return "Live";
		case PLAYBACK:
			return "Playback";
		default:
			return "None";
		}
	}
}
