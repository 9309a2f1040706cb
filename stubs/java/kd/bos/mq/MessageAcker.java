/*
 * Stand-in of the host platform's message acknowledgement.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
