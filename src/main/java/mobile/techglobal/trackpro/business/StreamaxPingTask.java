package mobile.techglobal.trackpro.business;

/**
 * Only the type of a field of VideoComponent.
 */
public class StreamaxPingTask {
}
