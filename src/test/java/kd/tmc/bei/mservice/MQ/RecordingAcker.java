/*
 * Test acker that appends "ack" or "discard" to a list in call order, ignoring message ids, so
 * tests can assert what a consumer decided.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mq.MessageAcker;

/** Records what the consumer did with its message. */
class RecordingAcker implements MessageAcker {

    final List<String> outcomes = new ArrayList<>();

    @Override
    public void ack(String messageId) {
        outcomes.add("ack");
    }

    @Override
    public void discard(String messageId) {
        outcomes.add("discard");
    }
}
