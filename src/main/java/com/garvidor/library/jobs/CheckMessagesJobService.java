package com.garvidor.library.jobs;

/**
 * The tag of the message-check job, which the MessagingService cancels when it starts.
 */
public class CheckMessagesJobService {
    static final String TAG = "CheckMessages";
}
