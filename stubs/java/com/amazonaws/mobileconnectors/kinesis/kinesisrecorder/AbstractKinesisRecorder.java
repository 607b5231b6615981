// Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder (aws-android-sdk-kinesis;
// not served by the registry). Records are saved to a file in the recorder's directory and submitted, per stream,
// as POST {nowmusic.kinesisUrl}/kinesis/{streamName} with body {"records":["<base64>",...]} (nowmusic.kinesisUrl
// defaults to nowmusic.baseUrl, http://localhost:8080). Records stay saved until their stream accepts them.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractKinesisRecorder {
    private final File records;
    private final Regions region;
    private final AWSCredentialsProvider credentialsProvider;

    protected AbstractKinesisRecorder(File directory, String folder, Regions region, AWSCredentialsProvider provider) {
        File dir = new File(directory, folder);
        dir.mkdirs();
        this.records = new File(dir, "records");
        this.region = region;
        this.credentialsProvider = provider;
    }

    /**
     * No size cap applies to the records file here, unlike the real recorder, whose storage is
     * bounded by its configured maximum.
     */
    public synchronized void saveRecord(String data, String streamName) {
        String line = streamName + "\t"
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\n";
        try {
            Files.write(records.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AmazonClientException("Error saving record", e);
        }
    }

    public synchronized void submitAllRecords() {
        if (!records.exists()) {
            return;
        }
        Map<String, List<String>> byStream = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    byStream.computeIfAbsent(line.substring(0, tab), k -> new ArrayList<>()).add(line.substring(tab + 1));
                }
            }
        } catch (IOException e) {
            throw new AmazonClientException("Error reading records", e);
        }
        AWSCredentials credentials = credentialsProvider.getCredentials();
        if (!byStream.isEmpty() && (credentials == null || credentials.getAWSAccessKeyId() == null)) {
            throw new AmazonClientException("Unable to submit records: no credentials for " + region.getName());
        }
        StringBuilder unsent = new StringBuilder();
        AmazonClientException failure = null;
        for (Map.Entry<String, List<String>> stream : byStream.entrySet()) {
            try {
                // A stream's saved records all go out in one request here; the real recorder
                // splits them into bounded batches.
                post(stream.getKey(), stream.getValue(), credentials);
            } catch (IOException e) {
                failure = new AmazonClientException("Error submitting records to " + stream.getKey(), e);
                for (String record : stream.getValue()) {
                    unsent.append(stream.getKey()).append('\t').append(record).append('\n');
                }
            }
        }
        try {
            Files.write(records.toPath(), unsent.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Error saving records", e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static void post(String streamName, List<String> base64Records, AWSCredentials credentials)
            throws IOException {
        String base = System.getProperty("nowmusic.kinesisUrl",
                System.getProperty("nowmusic.baseUrl", "http://localhost:8080"));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base + "/kinesis/" + URLEncoder.encode(streamName, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        // Only the session token is sent; the request is never signed with the access and secret
        // keys, as the real recorder's SigV4-signed calls are.
        if (credentials instanceof BasicSessionCredentials) {
            connection.setRequestProperty("X-Amz-Security-Token", ((BasicSessionCredentials) credentials).getSessionToken());
        }
        byte[] body = ("{\"records\":[\"" + String.join("\",\"", base64Records) + "\"]}").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }
    }
}
