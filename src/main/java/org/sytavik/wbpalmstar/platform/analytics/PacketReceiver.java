/*
 * Runnable that listens on a UDP socket while service.receiving is true and calls fetchMessages
 * whenever a datagram's payload is "NW". The socket is created lazily on an ephemeral port. I/O
 * errors are printed and the loop continues.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class PacketReceiver implements Runnable
{
  final PushService service;

  PacketReceiver(PushService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.prepareReceive();
    while (service.receiving)
    {
      try
      {
        if (service.socket == null)
        {
          service.socket = new DatagramSocket();
        }

        // A fresh zeroed buffer each round matters because getData returns the whole buffer, not
        // just the received length.
        byte[] receiveData = new byte[1024 * 10];
        DatagramPacket receivePacket = new DatagramPacket(receiveData,
            receiveData.length);
        service.socket.receive(receivePacket);
        // strip the NUL padding of the receive buffer
        String received = new String(receivePacket.getData())
            .replaceAll("\0", "");
        System.out.println("receiveData === " + received);
        if ("NW".equals(received))
        {
          service.fetchMessages();
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
}
