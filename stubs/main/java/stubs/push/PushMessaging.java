package stubs.push;

import java.util.UUID;

/**
 * Stand-in for the push-messaging service, which can't be had here: it hands out a new
 * registration id on each registration, as the service does for a new install, and sends nothing.
 */
public class PushMessaging {

    public static String register(String senderId) {
        return senderId + ":" + UUID.randomUUID();
    }
}
