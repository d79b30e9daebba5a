// Stand-in for the chat SDK's message type.
package com.hyphenate.chat;

public class EMMessage {
}
