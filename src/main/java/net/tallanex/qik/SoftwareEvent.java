package net.tallanex.qik;

public class SoftwareEvent {
	/**
	 * Kinds of events passed to QIKWindow.fireEvent.
	 */
	public static enum EventType {
		QIK_CONNECTED,
		QIK_DISCONNECTED,
		QIK_SERIAL_ERROR,
		BRING_TO_FRONT
	};
	public final EventType TYPE;
	
	/**
	 * Protected, so only this package and subclasses can create events.
	 */
	protected SoftwareEvent(EventType type){
		this.TYPE = type;
	}
}
