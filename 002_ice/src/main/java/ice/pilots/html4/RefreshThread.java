/*
 * Parses a refresh value such as "5; url=next.html" into a delay in seconds and a target, then the
 * thread sleeps for that delay and renders the target into the current viewport ("_self").
 */
package ice.pilots.html4;

import java.net.URL;

/** Handles http-refresh header and META refresh. */
class RefreshThread extends Thread
{ 
	private ThePilot pilot;
	private int delay;
	private String url;

	/** meta is the value attribute for meta and header. */
	RefreshThread(ThePilot pilot, String meta)
	{ this.pilot = pilot;
		// A ';' is preferred over ','; a separator at index 0 leaves the delay unparsed.
		int semi = meta.indexOf(';');
		if(semi < 0) semi = meta.indexOf(',');
		if(semi > 0)
		{ try
			{	delay = Integer.parseInt(meta.substring(0, semi));
			}
			catch(Exception err)
			{	delay = 0;
			}
			meta = meta.substring(semi + 1);
		}
		int eq = meta.indexOf('=');
		if(eq > 0 && meta.substring(0, eq).trim().equalsIgnoreCase("url"))
			meta = meta.substring(eq + 1);
		meta = meta.trim();
		if(meta.length() > 0)
		{ if(meta.charAt(0) == '\'' || meta.charAt(0) == '"')
				meta = meta.substring(1, meta.length() - 1);
		}
		URL u = null;
		// A bare number such as "30" becomes the delay, and the current location is reloaded.
		try
		{ // This is an attempt to handle the buggy metas like
			// <META HTTP-EQUIV=Refresh CONTENT="30">
			delay = Integer.parseInt(meta);
			meta = "";
			u = pilot.getCurrentLocationURL();
		}
		catch(Exception err)
		{ u = pilot.getDDocument().resolveURL(meta);
		}
		// An unresolvable target is kept only when it starts with "javascript:".
		if(u == null)
		{ if(meta.toLowerCase().startsWith("javascript:")) url = meta;
			else return;
		}
		else url = u.toString();
		setName(new StringBuffer("http-redirect in ").append(pilot.getPilotContext().getViewportId()).toString());
	}

	public void run()
	{ try
		{ if(delay > 0) Thread.sleep(delay*1000);
			// Only the thread the pilot still holds may render, so a newer refresh supersedes this
			// one.
			if(pilot.refreshThread != this) return;
			pilot.getPilotContext().renderContent(url, null, "_self");
		}
		catch(Exception err) {}
	}
}
