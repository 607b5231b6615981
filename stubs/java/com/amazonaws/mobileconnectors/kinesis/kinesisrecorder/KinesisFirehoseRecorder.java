// Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder (aws-android-sdk-kinesis;
// not served by the registry): saves and submits Firehose records as AbstractKinesisRecorder says.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisFirehoseRecorder extends AbstractKinesisRecorder {
    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory, "kinesis_firehose_recorder", region, credentialsProvider);
    }
}
