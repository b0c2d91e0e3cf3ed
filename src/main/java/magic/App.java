/*
 * Holds process-wide static state: the Android Application, which is set once, a version code, and
 * name lookup of BaseEntry objects in Registry, with optional creation.
 */
package magic;

import android.app.Application;

public class App
{

	public static class BaseEntry extends Base
	{
			
	}

	static Application application;
	
	public static void setApplication(Application application)
	{
		// The first call wins, and later calls are ignored even if they pass another Application.
		if (App.application != null)
			return;

		App.application = application;

		
	}

	public static BaseEntry lookup(String name, boolean instantiate)
	{
		BaseEntry en = Registry.entries.get(name);

		if (en == null && instantiate)
		{
			en = Registry.create(name);
		}

		return en;
	}

	static int versionCode;
	
	public static int getVersionCode()
	{
		// A versionCode left at 0 reads as 1.
		return versionCode == 0 ? 1 : versionCode;
	}
	
	public static Application getApplication()
	{
		return application;
	}

	
}
