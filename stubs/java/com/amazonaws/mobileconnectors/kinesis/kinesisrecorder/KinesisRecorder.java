// Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder (aws-android-sdk-kinesis; not
// served by the registry): saves and submits Kinesis stream records as AbstractKinesisRecorder says.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisRecorder extends AbstractKinesisRecorder {
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory, "kinesis_recorder", region, credentialsProvider);
    }
}
