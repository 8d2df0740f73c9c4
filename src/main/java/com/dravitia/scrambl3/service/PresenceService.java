/*
 * Receives UDP datagrams on port 1111 at the VPN address from the start intent and keeps only
 * those sent from an address the gateway host resolves to. It acts on each one as a
 * space-separated command. ONLINE, OFFLINE and IGNORE are acknowledged to the gateway when they
 * carry an id, then passed to listeners through a Handler made in onCreate, so on the main thread.
 * LOGOUT logs out through Scrambl3Service and opens the contact list. The socket and receive
 * thread are created on the first onStartCommand only, and a partial wake lock covers the handling
 * of each accepted packet.
 */
package com.dravitia.scrambl3.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.BlackBookList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class PresenceService extends Service implements Runnable {
  /**
   * Stays null if the address cannot be resolved, and DatagramSocket then binds to the wildcard
   * address.
   */
  private InetAddress bindAddress;

  private PowerManager.WakeLock wakeLock;

  /**
   * Passed as the time in the onPing call that each new listener gets when it registers.
   */
  private long pingTime;

  public class LocalBinder extends Binder {

    public PresenceService getService() {
      return PresenceService.this;
    }
  }

  public interface PresenceListener {
    public void onPing(String address, long time);

    public void onMessage(String command, String from);
  }

  /**
   * Set on the first onStartCommand so the gateway lookup and socket bind happen once; later
   * starts only refresh vpnAddress.
   */
  private boolean started = false;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private Scrambl3 app;
  private Handler handler;
  private final IBinder binder = new LocalBinder();
  private Thread thread;
  private int retryCount;
  private DatagramPacket receivePacket;

  /**
   * Calls onPing straight away with the fixed address "PING", so a new listener has a value before
   * any packet arrives.
   */
  public void addListener(PresenceListener listener) {
    listeners.add(listener);
    listener.onPing("PING", pingTime);
  }

  /**
   * Sends on a new thread, because Android rejects network I/O on the main thread, then joins it,
   * so the caller still blocks until the send ends; it returns true even when the send failed.
   */
  public synchronized boolean sendMessage(final String message) {
    Thread sendthread = new Thread(new Runnable() {
      public void run() {
        try {
          DatagramPacket packet =
              new DatagramPacket(new byte[0], 0, InetAddress.getByName(serverAddress), 1111);
          packet.setData(message.getBytes());

          socket.send(packet);
        } catch (Exception e) {
          System.out.println("jdoe cannot send following message");
        }
      }
    });

    sendthread.start();

    try {
      sendthread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return true;
  }

  public void removeListener(PresenceListener listener) {
    listeners.remove(listener);
  }

  private String vpnAddress;
  private String serverAddress;
  private int counter = 0;
  private DatagramSocket socket = null;
  private ReentrantLock lock = new ReentrantLock();

  @Override
  public void onCreate() {
    app = (Scrambl3) getApplicationContext();
    handler = new Handler();
    retryCount = 0;

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PresenceService.wakeLock");
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closing the socket ends the receive thread and frees port 1111 for a later instance.
    if (socket != null) socket.close();

    System.out.println("jdoe presenceService onDestroy...");}

  private ArrayList<PresenceListener> listeners = new ArrayList<PresenceListener>();

  /**
   * A sticky restart delivers a null intent; the exception from reading it is caught and the
   * previous vpnAddress is kept.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      vpnAddress = intent.getStringExtra("clientVpnAddress");
    } catch (Exception e) {
      System.out
          .println("PresenceService::onStartCommand Presence service started without providing VPN address. Using existing address (" + vpnAddress + ".");
    }

    if (!started) {
      started = true;
      // The gateway is read only here, so later changes to it reach neither the sender filter nor
      // sendMessage.
      serverAddress = app.getHelper().gateway;

      try {
        bindAddress = InetAddress.getByName(vpnAddress);
      } catch (UnknownHostException e1) {
        e1.printStackTrace();
      }
      try {
        System.out.println("PresenceService::onStartCommand. Binding to [" + bindAddress + "]");
        socket = new DatagramSocket(1111, bindAddress);
      } catch (SocketException e) {
        e.printStackTrace();
      }

      // A failed bind leaves no socket to receive on, so no thread is started.
      if (thread == null && socket != null) {
        thread = new Thread(this);
        thread.start();
      }
    }

    return Service.START_STICKY;
  }

  @Override
  public void run() {
    String message;

    while (true) {
      byte[] buffer = new byte[4096];

      receivePacket = new DatagramPacket(buffer, buffer.length);

      // Dropping the lock before the blocking receive lets the device sleep while no packet is
      // being handled.
      if (wakeLock.isHeld()) wakeLock.release();

      try {
        socket.receive(receivePacket);
      } catch (SocketException e1) {
        System.out.println("jdoe PresenceService thread interrupted.");
        if (wakeLock.isHeld()) wakeLock.release();
        break;
      } catch (IOException e1) {
        e1.printStackTrace();
      }

      // Packets from any other sender are dropped without taking the wake lock.
      if (!isFromServer(receivePacket)) {
        continue;
      }

      wakeLock.acquire();

      message = new String(buffer, 0, receivePacket.getLength());
      System.out.println("PresenceService::run Presence received " + message + ".");

      // Space separated: command, user and an optional id to acknowledge
      final String[] parts = message.split("\\ ");


      // Example: "OFFLINE u1 7" splits into three parts, sends "ACK 7\n" to the gateway and posts
      // onMessage("OFFLINE", "u1"); a bare "ONLINE" has one part and is ignored.
      if ((parts[0].compareTo("ONLINE") == 0 || parts[0].compareTo("OFFLINE") == 0
          || parts[0].compareTo("IGNORE") == 0) && parts.length > 1) {

        System.out.println("PresenceService::run " + parts[0] + " received for '" + parts[1] + "'.");

        if (parts.length > 2) {
          System.out.println("  Sending ACK " + parts[2] + "...");
          // sendMessage joins its thread, so the next receive waits until the ACK has been sent.
          sendMessage("ACK " + parts[2] + "\n");
        }

        handler.post(new Runnable() {
          @Override
          public void run() {
            for (PresenceListener l : listeners) {
              l.onMessage(parts[0], parts[1]);
            }
          }
        });
      } else if (parts[0].compareTo("LOGOUT") == 0) {
        // Relies on Scrambl3Service having been created, since its static instance is used
        // directly.
        System.out.println("PresenceService::run Received LOGOUT request from newly logged in device.");

        Scrambl3Service.instance.logout();
        Intent intent = new Intent(getApplicationContext(),
            BlackBookList.class);

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP drops any
        // activities above an existing contact list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }

    }

  }

  /**
   * Resolves the gateway name on every packet and compares each resulting address with the sender;
   * a missing sender or gateway, or a failed lookup, counts as not from the server.
   */
  private boolean isFromServer(DatagramPacket packet) {
    InetAddress sender = packet.getAddress();
    if (sender == null || serverAddress == null) return false;
    try {
      for (InetAddress a : InetAddress.getAllByName(serverAddress)) {
        if (a.equals(sender)) return true;
      }
    } catch (UnknownHostException e) {
      return false;
    }
    return false;
  }


}
