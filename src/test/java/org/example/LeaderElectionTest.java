/*
 * Runs LeaderElection.main on threads against an in-process ZooKeeper server, then checks which
 * sequential znode under /election holds the leader message after znodes are deleted or the server
 * stops. Each test gets a fresh server on the class-wide port and its own client, which creates
 * /election and watches its children. Instances are started one at a time, so the sequence numbers
 * follow start order.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderElectionTest {

    /**
     * Chosen once per class load, because the system property below must name the same port that
     * every test's server binds.
     */
    private static final int PORT = freePort();

    static {
        // LeaderElection reads its address once, when the class is first used.
        System.setProperty("zk.address", "127.0.0.1:" + PORT);
    }

    private ServerCnxnFactory server;
    private ZooKeeper client;
    private final List<Thread> instances = new ArrayList<>();

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeEach
    void startServer(@TempDir File dir) throws Exception {
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", PORT), 100);
        // The tick time is 2000 ms, and one temporary directory holds both snapshots and logs, so
        // no test sees another test's znodes.
        server.startup(new ZooKeeperServer(dir, dir, 2000));
        client = new ZooKeeper("127.0.0.1:" + PORT, 3000, event -> { });
        // Instances add their children under this node, and startInstances counts those children.
        client.create("/election", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        server.shutdown();
        // Each join is capped at ten seconds so that an instance that never exits cannot hang the
        // suite.
        for (Thread instance : instances) {
            instance.join(10000);
        }
    }

    // Starts LeaderElection.main and waits for its znode, so that instances are numbered in order.
    private void startInstances(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Thread instance = new Thread(() -> {
                try {
                    LeaderElection.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            instances.add(instance);
            instance.start();
            // This count is copied into a local so the lambda can use it. The loop does not start
            // the next instance until this one's znode exists.
            int created = instances.size();
            await(() -> client.getChildren("/election", false).size() == created);
        }
    }

    private String data(String znodeName) throws Exception {
        // No Stat is needed, and the bytes are decoded with the platform default charset.
        return new String(client.getData("/election/" + znodeName, false, null));
    }

    private void awaitData(String znodeName, String expected) throws Exception {
        await(() -> expected.equals(data(znodeName)));
        // await returns quietly at its deadline, so this assertion is what reports a timeout.
        assertEquals(expected, data(znodeName));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each sleep, and any exception it throws, such as a
        // missing znode in getData, ends the wait.
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    void joinAndElect() throws Exception {
        startInstances(3);
        awaitData("c_0000000000", "The leader is c_0000000000");
        // Followers keep empty data while the first znode leads.
        assertEquals("", data("c_0000000001"));
        assertEquals("", data("c_0000000002"));
    }

    // Deleting a znode is what the end of a dead instance's session does.
    @Test
    void successorLeadsAndNotifiesOnEveryLeaderLoss() throws Exception {
        startInstances(3);
        awaitData("c_0000000000", "The leader is c_0000000000");
        client.delete("/election/c_0000000000", -1);
        awaitData("c_0000000001", "The leader is c_0000000001");
        // The remaining follower is also told who the new leader is.
        awaitData("c_0000000002", "The leader is c_0000000001");
        client.delete("/election/c_0000000001", -1);
        awaitData("c_0000000002", "The leader is c_0000000002");
    }

    @Test
    void lastInstanceLeadsAfterFollowerThenLeaderGo() throws Exception {
        startInstances(3);
        awaitData("c_0000000000", "The leader is c_0000000000");
        client.delete("/election/c_0000000001", -1);
        // The pause lets c_0000000002 react to losing its predecessor before the leader goes too.
        Thread.sleep(500);
        client.delete("/election/c_0000000000", -1);
        awaitData("c_0000000002", "The leader is c_0000000002");
    }

    // A predecessor that writes its data and goes at once is gone when its follower reads it.
    @Test
    void followerStaysInChainWhenChangedPredecessorIsGone() throws Exception {
        startInstances(3);
        awaitData("c_0000000000", "The leader is c_0000000000");
        // The multi applies both ops atomically, so the follower sees its predecessor's data
        // change but finds the node already deleted.
        client.multi(List.of(Op.setData("/election/c_0000000001", new byte[0], -1),
                Op.delete("/election/c_0000000001", -1)));
        Thread.sleep(500);
        client.delete("/election/c_0000000000", -1);
        awaitData("c_0000000002", "The leader is c_0000000002");
    }

    @Test
    void everyInstanceExitsWhenServerStops() throws Exception {
        startInstances(2);
        awaitData("c_0000000000", "The leader is c_0000000000");
        // With the server gone, each instance must leave main within ten seconds.
        server.shutdown();
        for (Thread instance : instances) {
            instance.join(10000);
            assertFalse(instance.isAlive());
        }
    }
}
