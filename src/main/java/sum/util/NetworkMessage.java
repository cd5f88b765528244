package sum.util;

import java.io.Serializable;

/**
 * One text message between the agent and the node manager, sent as a serialized object.
 */
public class NetworkMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String messageContent;

	public NetworkMessage(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageContent() {
		return messageContent;
	}
}
