/*
 * Root of the Java wrappers around native-library objects; each subclass supplies nativeRelease to
 * free its native part.
 */
package remote.iWatchDVR.Native;

/**
 * Base of every Java object that wraps an object of the native library. A subclass frees what it
 * holds on the native side in nativeRelease.
 */
public abstract class NativeObject
{
	protected abstract void nativeRelease();
}
