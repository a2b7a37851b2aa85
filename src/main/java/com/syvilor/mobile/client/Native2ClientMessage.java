package com.syvilor.mobile.client;

/**
 * A message from the native application to the web client: why it is sent, and what kind of
 * payload it carries.
 */
public class Native2ClientMessage {

	public enum IntentType {
		PUSH
	}

	public enum PayloadType {
		JAVASCRIPT("javascript");

		private String value;

		private PayloadType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private final IntentType intentType;

	private final PayloadType payloadType;

	private final Object payload;

	private Native2ClientMessage(IntentType intentType, PayloadType payloadType, Object payload) {
		this.intentType = intentType;
		this.payloadType = payloadType;
		this.payload = payload;
	}

	public static Native2ClientMessage build(IntentType intentType, PayloadType payloadType, Object payload) {
		return new Native2ClientMessage(intentType, payloadType, payload);
	}

	public PayloadType getPayloadType() {
		return payloadType;
	}

	public Object getPayload() {
		return payload;
	}
}
