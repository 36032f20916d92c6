// Stand-in for the UI engine's channel API: receives the reply to a message sent to the host.
package unnamed;

public interface ReplyListener
{
    void handleReply(Object reply);
}
