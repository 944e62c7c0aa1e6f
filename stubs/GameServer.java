// Stand-in for the game server's GM port, not the game server itself: it lets GMTemp be run by hand.
// Started with the JDK's single-file launch, no build step:
//     java stubs/GameServer.java <port> [nickname ...]
// The nicknames are the players online.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class GameServer
{
	public static void main(String[] args) throws IOException
	{
		List<String> online = Arrays.asList(args).subList(1, args.length);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("监听 localhost:" + args[0] + ",在线玩家:" + online);
		
		while (true)
		{
			try (Socket socket = server.accept())
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				
				// One request frame after another until the client closes the connection.
				while (true)
				{
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					
					DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
					int classid = body.readByte();
					int methodid = body.readByte();
					_ReadString(body); // key
					_ReadString(body); // value
					
					int result = -1;
					if (classid == 18 && methodid == 1)
					{
						result = online.size();
					}
					else if (classid == 18 && methodid == 110)
					{
						System.out.println("公告:" + _ReadString(body));
						result = 0;
					}
					else if (classid == 18 && methodid == 90)
					{
						String nick = _ReadString(body);
						if (online.contains(nick))
						{
							System.out.println("禁言:" + nick);
							result = 0;
						}
					}
					
					out.writeShort(6);
					out.writeByte(classid);
					out.writeByte(methodid);
					out.writeInt(result);
				}
			}
			catch (EOFException e)
			{
				System.out.println("连接关闭");
			}
		}
	}
	
	private static String _ReadString(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
