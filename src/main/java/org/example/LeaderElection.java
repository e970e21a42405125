package org.example;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/*
* 1.Leader Election
*   1.1.Volunteer for leadership --create an ephemeral znode in a designated directory Zookeeper
*   1.2.Elect a leader between volunteers -- election process should ensure that each process have a way to check whether or not it is the leader
*   1.3.Notify the leader - notify other processes in the sysytem about the leader so that they know when the new leader is elected.
*
* Child nodes -> ephemeral and sequential
*
* */


public class LeaderElection implements Watcher {

    private static final String ADDRESS = System.getProperty("zk.address", "192.168.56.115:2181");
    /**
     * Milliseconds. The ephemeral znode lives only as long as this session, which is how a dead
     * leader's entry disappears.
     */
    private static final int SESSION_TIMEOUT = 3000;
    private static final String ELECTION_NAMESPACE = "/election";
    private String currentZnodeName;
    private String leader;

    // Handle to the ZooKeeper
    private ZooKeeper zooKeeper = null;


    private void volunteerForLeadership() throws InterruptedException, KeeperException {
        String znodePrefix = "/election/c_";

        // leader challenge
        String path = zooKeeper.create(znodePrefix, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);

        // Keeps only the child name, e.g. "/election/c_0000000003" becomes "c_0000000003", so it
        // can be compared with the names getChildren returns.
        currentZnodeName = path.replace("/election/", "");
        System.out.println("Created znode: " + path);
    }

    /**
     * Elects from the current children of /election. ZooKeeper pads sequence suffixes to ten
     * digits, so the lexicographic sort matches creation order.
     */
    private void electLeader() throws InterruptedException, KeeperException {
        List<String> children = zooKeeper.getChildren(ELECTION_NAMESPACE, false);

        // lexicographical order
        Collections.sort(children);

        // child with the smallest sequence number under /election becomes the leader.
        leader = children.get(0);

        if (currentZnodeName.equals(leader)) {
            System.out.println("I'm the leader");
            setLeaderData(currentZnodeName);
        } else {
            System.out.println("I'm not the leader, the leader is " + leader);

            // Set watch on the previous znode
            int currentZnodeIndex = children.indexOf(currentZnodeName);
            // Index is at least 1 here, because index 0 is the leader and this node is not it.
            // Each follower watches only the znode just before its own.
            String previousZnode = "/election/" + children.get(currentZnodeIndex - 1);

            // The watch fires once. A later electLeader call sets it again on the new predecessor.
            // A predecessor already gone returns null and will send no deletion, so elect again.
            if (zooKeeper.exists(previousZnode, this) == null) {
                electLeader();
            }
        }
    }

    private void setLeaderData(String znodeName) {
        String znodePath = "/election/" + znodeName;
        try {
            // Version -1 overwrites whatever version the znode has.
            zooKeeper.setData(znodePath, ("The leader is " + znodeName).getBytes(), -1);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException("Error setting leader data", e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException, KeeperException {

        // Use One entry point.
        LeaderElection leaderElection = new LeaderElection();

        // 1. Connect to ZooKeeper
        leaderElection.connectToZookeeper();

        // 2. Volunteer for leadership
        leaderElection.volunteerForLeadership();

        // 3. Elect a leader
        leaderElection.electLeader();

        // Run the application etc.
        leaderElection.run();
    }

    public void connectToZookeeper() throws IOException {
        zooKeeper = new ZooKeeper(ADDRESS, SESSION_TIMEOUT, this);
    }

    public void run() throws InterruptedException {
        // Make our program wait.
        synchronized (zooKeeper) {
            // Blocks the main thread until handleNoneEvent calls notifyAll on this same object
            // after a session expiry or a disconnect.
            zooKeeper.wait();
        }
        zooKeeper.close();
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        switch (watchedEvent.getType()) {
            // Connection state changes arrive as None events and carry no path.
            case None:
                handleNoneEvent(watchedEvent);
                break;
            case NodeDeleted:
                handleNodeDeletedEvent(watchedEvent);
                break;
            case NodeDataChanged:
                handleNodeDataChangedEvent(watchedEvent);
                break;
            default:
                break;
        }
    }

    private void handleNodeDeletedEvent(WatchedEvent watchedEvent) {
        String deletedZnodePath = watchedEvent.getPath();
        System.out.println("Znode deleted: " + deletedZnodePath);
        if (deletedZnodePath.equals("/election/" + leader)) {
            System.out.println("The deleted znode was the leader. Re-electing leader...");
        }
        // Every deletion of the watched predecessor re-runs the election, which watches the new predecessor.
        try {
            electLeader();
        } catch (InterruptedException | KeeperException e) {
            throw new RuntimeException("Error re-electing leader", e);
        }
    }

    private void handleNodeDataChangedEvent(WatchedEvent watchedEvent) {
        String znodePath = watchedEvent.getPath();
        System.out.println("Znode data changed: " + znodePath);

        byte[] znodeData = new byte[0];
        try {
            System.out.println(" 1111111");

            // Reading with a watch sets again the one-shot watch on the predecessor that this change used up.
            znodeData = zooKeeper.getData(znodePath, true, null);
            System.out.println("2222222222222");
            // Copies the changed znode's bytes into this process's own znode.
            zooKeeper.setData("/election/" + currentZnodeName, znodeData, -1);
            System.out.println("333333333333");
            String data = new String(znodeData);
            System.out.println(data);

        } catch (KeeperException.NoNodeException e) {
            // The predecessor went before it could be read and watched again, so handle its deletion now.
            handleNodeDeletedEvent(watchedEvent);
        } catch (KeeperException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Helper method to concatenate two byte arrays
    private byte[] concatenateData(byte[] array1, byte[] array2) {
        // Result length is the sum of the two lengths, e.g. 3 + 2 gives 5, with array2 starting at
        // index 3.
        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }



    private void handleNoneEvent(WatchedEvent watchedEvent) {
        if (watchedEvent.getState() == Event.KeeperState.SyncConnected) {
            // We are now connected to ZooKeeper
            System.out.println("Successfully connected to ZooKeeper");
        } else if (watchedEvent.getState() == Event.KeeperState.Expired) {
            // Handle session expiration
            System.out.println("ZooKeeper session expired. Shutting down the program.");
            // notifyAll requires holding the monitor of the object that run() waits on.
            synchronized (zooKeeper) {
                zooKeeper.notifyAll();
            }
        } else if (watchedEvent.getState() == Event.KeeperState.Disconnected) {
            // Handle disconnection
            System.out.println("Disconnected from ZooKeeper. Shutting down the program.");
            synchronized (zooKeeper) {
                zooKeeper.notifyAll();
            }
        }
    }
}
