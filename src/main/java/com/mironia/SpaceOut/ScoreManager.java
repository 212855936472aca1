/*
 * Keeps a queue of score requests and works through it on a background thread that the constructor
 * starts: each head request is posted as a form to a score server, and a JSON reply marked OK
 * updates the stored user id and name and that level's rank, top name, top score and fetch time in
 * the RenderContext. Callers never wait on the network; submitScore, getRank and getHighScore read
 * stored values and queue a request when one is due. The queue is touched only through
 * synchronized methods, and a request stays at the head until a reply is handled, with the delay
 * doubling after each failure.
 */
package com.mironia.SpaceOut;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.mironia.Z3DLib.RenderContext;

public final class ScoreManager implements Runnable {
    private static final String SERVER_URL = "http://scores.example/service.php";
    private RenderContext config;
    private Thread thread;
    private String sourceId;
    private String appId;
    private String userId;
    private String userName;
    /**
     * Raw list of ScoreRecord entries; enqueue refuses exact duplicates.
     */
    private ArrayList pending;
    private boolean stopped;
    /**
     * Milliseconds slept between loop turns; starts at 50.
     */
    private int retryDelay;
    /**
     * Set from the reply's v1 field: true when it is above zero.
     */
    private boolean accepted;
    
    public ScoreManager(RenderContext renderContext, String gameId, String deviceId) {
        this.userName = "User";
        this.pending = new ArrayList();
        this.stopped = false;
        this.retryDelay = 50;
        this.accepted = false;
        this.config = renderContext;
        this.appId = gameId;
        this.sourceId = deviceId;
        // Null until the first OK reply stores an id.
        this.userId = this.config.getString("OnlineUserID", null);
        this.userName = this.config.getString("OnlineUserName", "User");
        this.thread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY, the lowest Java allows.
        this.thread.setPriority(1);
        this.thread.setName("ScoreManager");
        this.thread.start();
    }

    private synchronized void setUserName(String userName) {
        this.userName = userName;
        this.config.setString("OnlineUserName", this.userName);
    }

    /**
     * Skips adding when an identical request is already pending, so repeated polls before a reply
     * send only one request.
     */
    private synchronized void enqueue(String profile, String level, long seed, int laps, String timings, String checksum) {
        int qsize = this.pending.size();
        for (int i = 0; i < qsize; i++) {
            if (((ScoreRecord) this.pending.get(i)).matches(profile, level, seed, laps, timings, checksum))
                return;
        }
        this.pending.add(new ScoreRecord(this, profile, level, seed, laps, timings, checksum));
    }

    /**
     * Returns the head without removing it, or null when the queue is empty; run removes it only
     * after a reply is handled.
     */
    private synchronized ScoreRecord peek() {
        int size = this.pending.size();
        ScoreRecord result = null;
        if (size != 0) {
            result = (ScoreRecord) this.pending.get(0);
        }
        return result;
    }

    private synchronized void removeHead() {
        this.pending.remove(0);
    }
    
    /**
     * Queues only if the score is at least the stored best, which defaults to 0; the key is
     * LevelScore:<level> for lap 0 and LevelScore<lap>:<level> otherwise, so lap 2 on level A
     * reads LevelScore2:A.
     */
    public final void submitScore(String level, long seed, int lap, String timings, String checksum) {
        long currentBest;
        if (lap == 0) {
            currentBest = this.config.getLong("LevelScore:" + level, 0L);
        } else {
            currentBest = this.config.getLong("LevelScore" + lap + ":" + level, 0L);
        }
        if (seed >= currentBest) {
            enqueue("DATA", level, seed, lap, timings, checksum);
        }
    }
    
    public final boolean isAccepted() {
        return this.accepted;
    }

    /**
     * Returns the stored rank at once, -1 if never fetched, and queues a refresh when stale;
     * theProfile and extra fill the timings and checksum slots. A refreshed rank shows only on a
     * later call.
     */
    public final int getRank(String theLevel, long theScore, int theMode, String theProfile, String extra) {
        int rank;
        long lastTime;
        if (theMode == 0) {
            rank = this.config.getInt("LevelRank:" + theLevel, -1);
            lastTime = this.config.getLong("LevelLastTime:" + theLevel, 0L);
        } else {
            rank = this.config.getInt("LevelRank" + theMode + ":" + theLevel, -1);
            lastTime = this.config.getLong("LevelLastTime" + theMode + ":" + theLevel, 0L);
        }
        // refresh from the server at most every 30 minutes
        if (lastTime + 1800000L < this.config.getTime()) {
            enqueue("DATA", theLevel, theScore, theMode, theProfile, extra);
        }
        return rank;
    }

    /**
     * Same pattern as getRank for the stored top score, -1 when unknown; both read the same
     * LevelLastTime key, and one reply writes rank, top score and time together.
     */
    public final long getHighScore(String level, long seed, int lap, String timings, String checksum) {
        long highScore;
        long lastTime;
        if (lap == 0) {
            highScore = this.config.getLong("LevelHighScore:" + level, -1L);
            lastTime = this.config.getLong("LevelLastTime:" + level, 0L);
        } else {
            highScore = this.config.getLong("LevelHighScore" + lap + ":" + level, -1L);
            lastTime = this.config.getLong("LevelLastTime" + lap + ":" + level, 0L);
        }
        if (lastTime + 1800000L < this.config.getTime()) {
            enqueue("DATA", level, seed, lap, timings, checksum);
        }
        return highScore;
    }

    @Override
    public final void run() { 
        while (!this.stopped) {
            // The head is only peeked; on any exception it stays queued and is retried after the
            // longer delay.
            ScoreRecord entry = peek();
            if (entry != null) {
                try {
                    HttpResponse response;
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(SERVER_URL);
                    List values = new ArrayList();
                    values.add(new BasicNameValuePair("app", this.appId));
                    values.add(new BasicNameValuePair("src", this.sourceId));
                    values.add(new BasicNameValuePair("user", this.userId));
                    values.add(new BasicNameValuePair("name", this.userName));
                    values.add(new BasicNameValuePair("cmd", entry.profile));
                    // The level field carries entry.mode and the mode field carries entry.level;
                    // the keys written below follow the same pairing, entry.level choosing the
                    // prefix form and entry.mode the suffix.
                    values.add(new BasicNameValuePair("level", entry.mode));
                    values.add(new BasicNameValuePair("score", new StringBuilder(String.valueOf(entry.seed)).toString()));
                    values.add(new BasicNameValuePair("mode", new StringBuilder(String.valueOf(entry.level)).toString()));
                    values.add(new BasicNameValuePair("r1", (entry.playerName == null) ? "" : entry.playerName));
                    values.add(new BasicNameValuePair("r2", (entry.checksum == null) ? "" : entry.checksum));
                    httpPost.setEntity(new UrlEncodedFormEntity(values));
                    response = httpClient.execute(httpPost);
                    // A non-200 status throws into the catch below and counts as a failure.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new RuntimeException("Invalid response from server");
                    }
                    InputStream inputContent = response.getEntity().getContent();
                    BufferedReader body = new BufferedReader(new InputStreamReader(inputContent));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = body.readLine();
                        if (line == null)
                            break;
                        // Rebuilds the body with newline endings before parsing.
                        builder.append(String.valueOf(line) + "\n");
                    }
                    inputContent.close();
                    JSONObject jsonResponse = (JSONObject) new JSONTokener(
                            builder.toString()).nextValue();
                    // A reply without msg throws and is retried; a reply whose msg is not OK is
                    // still removed below without storing anything.
                    String status = jsonResponse.getString("msg");
                    if (status != null && status.equalsIgnoreCase("OK")) {
                        this.userId = jsonResponse.getString("user");
                        this.config.setString("OnlineUserID", this.userId);
                        setUserName(jsonResponse.getString("name"));
                        // Mode 0 uses the plain key form, e.g. LevelRank:A; mode 3 gives
                        // LevelRank3:A, matching the keys getRank and getHighScore read.
                        if (entry.level == 0) {
                            this.config.setString("LevelHighName:" + entry.mode, jsonResponse.getString("tname"));
                            this.config.putInt("LevelRank:" + entry.mode, jsonResponse.getInt("rank"));
                            this.config.putLong("LevelHighScore:" + entry.mode, jsonResponse.getLong("tscore"));
                            this.config.putLong("LevelLastTime:" + entry.mode, this.config.getTime());
                        } else {
                            this.config.setString("LevelHighName" + entry.level + ":" + entry.mode, jsonResponse.getString("tname"));
                            this.config.putInt("LevelRank" + entry.level + ":" + entry.mode, jsonResponse.getInt("rank"));
                            this.config.putLong("LevelHighScore" + entry.level + ":" + entry.mode, jsonResponse.getLong("tscore"));
                            this.config.putLong("LevelLastTime" + entry.level + ":" + entry.mode, this.config.getTime());
                        }
						// A missing v1 throws and is ignored, leaving accepted as it was.
						try {
							if (jsonResponse.getInt("v1") > 0)
								this.accepted = true;
							else
								this.accepted = false;
						} catch (Exception e) {
						}
                    }
                    // Reset to 50 and then doubled below, so after a handled reply the next turn
                    // sleeps 100 ms.
                    this.retryDelay = 50;
                    removeHead();
                } catch (Exception e) {
                }
                // back off, capped at 15 minutes
                this.retryDelay *= 2;
                // After repeated failures the delay runs 100, 200, 400 ms and onward until it
                // reaches the cap.
                if (this.retryDelay > 900000) {
                    this.retryDelay = 900000;
                }
            }
            // With an empty queue the delay is not doubled, so polling continues at whatever delay
            // was last reached.
            try {
                Thread.sleep((long) this.retryDelay);
            } catch (InterruptedException e2) {
            }
        }
        this.config = null;
    }
}
