/*
 * Polls an SQS queue on its own thread and notifies a Redis change handler each time a message
 * arrives. subscribe resolves the queue URL, creating the queue when needed, stores the handler
 * and starts the thread. run then loops forever.
 */
package com.backendless.redis;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqsListener implements Runnable {
    private AmazonSQS sqs = new AmazonSQSClient();
    private String queueUrl;
    private IRedisChanged redisChanged;
    private String instanceId;

    private static final Logger logger = LoggerFactory.getLogger(SqsListener.class);

    public void subscribe(String sqsQueueName, IRedisChanged redisChanged, String instanceId) {
        queueUrl = sqs.createQueue(new CreateQueueRequest(sqsQueueName)).getQueueUrl();
        this.redisChanged = redisChanged;
        this.instanceId = instanceId;

        new Thread(this).start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                List<Message> messages = this.sqs.receiveMessage(new ReceiveMessageRequest(this.queueUrl)).getMessages();
                // Only the first message of each receive is handled; the body is Base64-decoded
                // just for the log line.
                if (messages.size() > 0) {
                    logger.debug("Got message from sqs");
                    Message message = messages.get(0);
                    byte[] decodedBytes = Base64.decodeBase64(message.getBody().getBytes());
                    // The message is deleted before the handler runs, so a handler failure does
                    // not lead to the same message being received again.
                    this.sqs.deleteMessage(queueUrl, message.getReceiptHandle());
                    redisChanged.changeRedisHandler();
                    logger.debug(this.instanceId + " say message: " + new String(decodedBytes));
                }
            } catch (RuntimeException e) {
                logger.error("Could not handle the sqs message", e);
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
