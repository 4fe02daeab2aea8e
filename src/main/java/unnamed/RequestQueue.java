/*
 * RequestQueue runs one background worker thread, started by its constructor, that carries out
 * network requests one at a time in the order they were queued. Each request method adds one entry
 * to four parallel vectors (kind, listener canvas, payload string, sequence id) while holding the
 * object's lock, then calls notify. run waits on the same lock until an entry exists and removes
 * the head entry from all four vectors together. It then releases the lock, makes the slow
 * ServerClient calls and reports to the canvas. Setting stopped suppresses canvas callbacks, and
 * the worker exits the next time it checks the flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

    /**
     * The four vectors stay index-aligned because every enqueue adds to all four, and run removes
     * index 0 from all four, each within a synchronized block, so the worker never sees a
     * half-added entry.
     */
    private Vector kinds = new Vector();
    private Vector listeners = new Vector();
    private Vector payloads = new Vector();
    private Vector ids = new Vector();
    public volatile boolean stopped;
    /**
     * run compares kinds by reference (==), so these shared Integer instances identify a request,
     * not their numeric values; a separately created Integer(-1) would match no branch.
     */
    private static final Integer KIND_DOWNLOAD = new Integer(-1);
    private static final Integer KIND_NICKNAME;
    private static final Integer KIND_LOOKUP;
    private static final Integer KIND_RECOMMEND;
    private static final Integer KIND_LOGIN;
    private static final Integer KIND_SUBMIT;
    /**
     * Static counter shared by every queue and pre-incremented, so the first id handed out is 1.
     */
    private static int sequence;

    static {
        KIND_NICKNAME = new Integer(-2);
        new Integer(-3);
        KIND_LOOKUP = new Integer(-4);
        KIND_RECOMMEND = new Integer(-5);
        KIND_LOGIN = new Integer(-6);
        KIND_SUBMIT = new Integer(-7);
        sequence = 0;
    }

    /**
     * No payload is needed; the worker sends the nickname first, then fetches the recommendation
     * list.
     */
    public final synchronized void requestRecommend(GameCanvas canvas) {
        this.kinds.addElement(KIND_RECOMMEND);
        this.listeners.addElement(canvas);
        this.payloads.addElement((Object)null);
        this.ids.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * Packs the arguments as "name|first|second", for example "maps|3|7"; run reads the name up to
     * the first bar and parses the two numbers after it.
     */
    public final synchronized void requestDownload(String name, int first, int second, GameCanvas canvas) {
        this.kinds.addElement(KIND_DOWNLOAD);
        this.listeners.addElement(canvas);
        StringBuffer buffer;
        buffer = buffer = new StringBuffer();
        buffer.append(name);
        buffer.append("|");
        buffer.append(first);
        buffer.append("|");
        buffer.append(second);

        this.payloads.addElement(buffer.toString());
        this.ids.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * With a password the payload is "user|password"; without one it is just the user. run splits
     * at the last bar, so "a|b|pw" yields user "a|b" and password "pw".
     */
    public final synchronized void requestLogin(String user, String password, GameCanvas canvas) {
        this.kinds.addElement(KIND_LOGIN);
        this.listeners.addElement(canvas);
        if(password != null) user = user + "|" + password;
        this.payloads.addElement(user);
        this.ids.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * Fetches the nickname field into a buffer and passes it to the canvas only when the result is
     * positive and the queue is not stopped. Download, recommend, submit and lookup requests call
     * this first.
     */
    private void sendNickname(GameCanvas canvas) {
        StringBuffer buffer = new StringBuffer();
        int result;
        result = ServerClient.fetchField("nickname", buffer);
        if(!this.stopped && result > 0) canvas.setNickname(buffer.toString());

    }

    /**
     * A null text becomes empty, so the payload always starts with "value|"; value 5, text "hi"
     * and extra "x" give "5|hi|x". The return value is the id just assigned to this entry.
     */
    public final synchronized int requestSubmit(int value, String text, String extra, GameCanvas canvas) {
        this.kinds.addElement(KIND_SUBMIT);
        this.listeners.addElement(canvas);
        if(text == null) text = "";

        text = String.valueOf(value) + "|" + text;
        if(extra != null) text = text + "|" + extra;

        this.payloads.addElement(text);
        this.ids.addElement(new Integer(++sequence));
        this.notify();
        return sequence;
    }

    public final synchronized void requestNickname(GameCanvas canvas) {
        this.kinds.addElement(KIND_NICKNAME);
        this.listeners.addElement(canvas);
        this.payloads.addElement((Object)null);
        this.ids.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * The payload holds only the id in decimal, so run's lookup branch finds no bar and passes a
     * null extra.
     */
    public final synchronized void requestLookup(int id, String extra, GameCanvas canvas) {
        this.kinds.addElement(KIND_LOOKUP);
        this.listeners.addElement(canvas);
        String payload = Integer.toString(id);
        this.payloads.addElement(payload);
        this.ids.addElement(new Integer(++sequence));
        this.notify();
    }

    public final void run() {
        while(!this.stopped) {
            GameCanvas canvas;
            Integer kind;
            String payload;
            synchronized(this) {
                // Emptiness is rechecked after every wake. stopped is tested after each wait, so a
                // notify with stopped set ends an idle worker.
                while(this.kinds.size() == 0) {
                    try {
                        this.wait();
                    } catch(InterruptedException e) {
                    }

                    if(this.stopped) return;
                }

                kind = (Integer)this.kinds.elementAt(0);
                canvas = (GameCanvas)this.listeners.elementAt(0);
                payload = (String)this.payloads.elementAt(0);
                ((Integer)this.ids.elementAt(0)).intValue();
                this.kinds.removeElementAt(0);
                this.listeners.removeElementAt(0);
                this.payloads.removeElementAt(0);
                this.ids.removeElementAt(0);
            }

            // From here on the lock is not held, so other threads can keep queuing requests during
            // network I/O.
            if(kind == KIND_DOWNLOAD) {
                this.sendNickname(canvas);
                // For "maps|3|7" the separators sit at indexes 4 and 6, giving name "maps", first
                // 3 and second 7.
                int firstSeparator = payload.indexOf("|");
                int secondSeparator = payload.indexOf("|", firstSeparator + 1);
                String name = payload.substring(0, firstSeparator);
                int first = Integer.parseInt(payload.substring(firstSeparator + 1, secondSeparator));
                int second = Integer.parseInt(payload.substring(secondSeparator + 1));
                DataInputStream input;
                if((input = ServerClient.download(first, second, name)) != null) {
                    ServerClient client = new ServerClient(false);
                    // On success, continue skips the failure status; a null stream or a negative
                    // read falls through to status 50.
                    if(client.read(input) > -1 && !this.stopped) {
                        canvas.showDownloaded(client);
                        continue;
                    }
                }

                if(!this.stopped) {
                    canvas.showStatus(50);
                }
            } else if(kind == KIND_NICKNAME) {
                StringBuffer buffer = new StringBuffer();
                int result;
                result = ServerClient.fetchField("nickname", buffer);

                if(!this.stopped) {
                    if(result > 0) {
                        canvas.showNickname(buffer.toString());
                    } else {
                        canvas.showNicknameError(result);
                    }
                }
            } else if(kind == KIND_RECOMMEND) {
                this.sendNickname(canvas);
                Vector games = null;
                HttpConnection connection = null;
                DataInputStream input = null;
                DataOutputStream output = null;

                try {
                    // The exchange opens a connection, writes the command string, and reads an int
                    // flag. If the flag is positive, it reads a count and then that many UTF
                    // strings. Any exception discards the list.
                    connection = ServerClient.openConnection();
                    output = ServerClient.openOutput(connection, 1);
                    output.writeUTF("M7RecommendGame");
                    input = ServerClient.openInput(connection);
                    if(input.readInt() > 0) {
                        int count = input.readInt();
                        games = new Vector(count);

                        for(int index = 0; index < count; ++index) {
                            games.addElement(input.readUTF());
                        }
                    }
                } catch(Exception e) {
                    games = null;
                } finally {
                    // Closes output, input, then the connection, each only if it was opened,
                    // ignoring close errors so the worker keeps running.
                    if(output != null) {
                        try {
                            output.close();
                        } catch(IOException e) {
                        }
                    }

                    if(input != null) {
                        try {
                            input.close();
                        } catch(IOException e) {
                        }
                    }

                    if(connection != null) {
                        try {
                            connection.close();
                        } catch(IOException e) {
                        }
                    }

                }

                // A non-empty list gives 53, and a zero count gives 54. A non-positive flag or an
                // exception leaves games null and gives 55.
                if(!this.stopped) {
                    if(games != null) {
                        if(games.size() > 0) {
                            canvas.showStatus(53);
                        } else {
                            canvas.showStatus(54);
                        }
                    } else {
                        canvas.showStatus(55);
                    }
                }
            } else if(kind == KIND_SUBMIT) {
                this.sendNickname(canvas);
                StringBuffer buffer = new StringBuffer();
                // "5|hi|x" gives value 5, text "hi" and extra "x"; "5|" has no second bar, so text
                // is "" and extra stays null.
                int firstSeparator = payload.indexOf("|");
                int secondSeparator = payload.indexOf("|", firstSeparator + 1);
                int value = Integer.parseInt(payload.substring(0, firstSeparator));
                String extra = null;
                String text;
                if(secondSeparator != -1) {
                    text = payload.substring(firstSeparator + 1, secondSeparator);
                    extra = payload.substring(secondSeparator + 1);
                } else {
                    text = payload.substring(firstSeparator + 1);
                }

                int result = ServerClient.submitGame(value, text, extra, buffer);
                if(!this.stopped) {
                    if(result >= 0) {
                        canvas.showResult(buffer.toString());
                    } else {
                        canvas.showStatus(57);
                    }
                }
            } else if(kind == KIND_LOGIN) {
                String password = null;
                String user = payload;
                int separator;
                // The payload is split only when a bar exists past index 0, so "bob" keeps a null
                // password and is sent as the user alone.
                if((separator = payload.lastIndexOf('|')) > 0) {
                    user = payload.substring(0, separator);
                    password = payload.substring(separator + 1);
                }

                StringBuffer buffer = new StringBuffer();
                int result;
                result = ServerClient.login(user, password, buffer);

                if(!this.stopped) {
                    String message = buffer.toString();
                    if(result > 0) {
                        canvas.showLoginResult(message);
                    } else {
                        // The code and message are stored on the canvas before status 44 is shown,
                        // so the status display can read them.
                        canvas.errorCode = result;
                        canvas.errorMessage = message.toCharArray();
                        canvas.showStatus(44);
                    }
                }
            } else if(kind == KIND_LOOKUP) {
                this.sendNickname(canvas);
                // A bar-separated extra is parsed if present; payloads from requestLookup contain
                // only the id.
                int separator = payload.indexOf("|");
                int id;
                String extra = null;
                if(separator != -1) {
                    id = Integer.parseInt(payload.substring(0, separator));
                    extra = payload.substring(separator + 1);
                } else {
                    id = Integer.parseInt(payload);
                }
                int result = ServerClient.lookup(id, extra);
                if(!this.stopped) {
                    if(result > 0) {
                        canvas.showStatus(48);
                    } else {
                        canvas.showStatus(49);
                    }
                }
            }
        }
    }

    /**
     * The worker thread starts here, so a queue begins waiting for requests as soon as it is
     * constructed.
     */
    public RequestQueue() {
        this.stopped = false;
        (new Thread(this)).start();
    }
}
