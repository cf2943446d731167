// Stand-in for the JSR-120 messaging API, which no registry serves: only what the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
