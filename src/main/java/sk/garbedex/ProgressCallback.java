/*
 * Lets a caller report an integer progress value to an outside listener.
 */
package sk.garbedex;

public interface ProgressCallback
	{public void onProgressExternal(int progress);}
