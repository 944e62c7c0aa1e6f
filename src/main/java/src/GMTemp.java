/*
 * A console tool for game-server admin commands that opens one TCP connection to the host and port
 * given as arguments, then reads commands from standard input in a loop. Each recognised line is
 * encoded by _ParseCommand and an Execute method into the shared buffer: a 2-byte body length, a
 * class id byte, a method id byte, then key, value and an optional argument as length-prefixed
 * UTF-8 strings. The packet is sent, and the tool blocks for a reply ending in an int result. The
 * loop ends on "exit" or end of input, which closes the socket.
 */
package src;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GMTemp 

{
	/**
	 * Set only by the Execute methods and cleared at the top of each loop pass, so a send and
	 * receive happen only when the current line produced a packet.
	 */
	private static boolean WaitServerMsg = false;
	
	private static OutputStream ous = null;
	private static Socket socket = null;
	/**
	 * Packets are written with absolute puts, so the position stays 0 and the bytes to send are
	 * bounded by the limit, which each Execute method sets to the body length plus 2.
	 */
	private static ByteBuffer buf = ByteBuffer.allocate(1024);
	
	private static String key = "YOUR_KEY";
	private static String value = "YOUR_VALUE";

	
	public static void main(String[] args) throws Exception
	
	{		
		if(args.length < 2)
		{
			System.out.println("参数太少");
			return;
		}
		
		do
		{
			String ip;
			int port;
			
			ip = args[0];
			port = Integer.parseInt(args[1]);
			
			try 
			{		
				System.out.println("准备连接");

				// The connection is opened once and reused for every command; a failure is printed
				// and rethrown, ending the program.
				socket = new Socket(ip, port);
				ous = socket.getOutputStream();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				
				throw e;
			}
			
			System.out.println("连接完成");
			
		} while (false);
		
		
		do
		{
			
			BufferedReader br;	
			String str;
			
			br = new BufferedReader(new InputStreamReader(System.in));
			str = null;
			
			
			while (true)
			{
				System.out.println("\n=========================================");
				System.out.println("等待输入命令");
				System.out.println("查询人数命令[num],公告命令[notice 公告],禁言命令[forbid 玩家昵称],退出[exit]");
				System.out.println("=========================================");

				WaitServerMsg = false;
				str = null;
				
				try 
				{
					str = br.readLine();
					if(str != null)
					{
						byte[] bs = str.getBytes("GBK");
						str = new String(bs, "GBK");
						bs = str.getBytes("UTF-8");
						str = new String(bs, "UTF-8");
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				//clear
				buf = ByteBuffer.allocate(1024);
				
				//------------解释命令
				_ParseCommand(str);
				
				// The parse runs first, but "exit" matches no command, so nothing is sent; only a
				// line that is exactly "exit" quits.
				if(str == null ||  str.equals("exit"))
				{
					break;
				}
				
				if(WaitServerMsg)
				{
					//send					
					ous.write(buf.array(), 0, buf.limit());
					
					
					System.out.println("发送命令成功,等待反馈");
					
					//receive					
					InputStream ius = socket.getInputStream();
					DataInputStream dis = new DataInputStream(ius);

					// Blocks until the server replies: a 2-byte size, class and method id bytes,
					// then a 4-byte result where a negative value means an error.
					short sz = dis.readShort();
					int classid = dis.readByte();
					int methodid = dis.readByte();
					
					System.out.println("receive:" + sz + "," + classid + "," + methodid);
					
					int v = dis.readInt();
					
					if(v < 0)
						System.out.println("反馈错误");
					else
						System.out.println("反馈结果:" + v);
				}
					
			}
			
			//释放资源
			do
			{
				// Reached on "exit" or end of input.
				ous.close();
				socket.close();
				
			} while (false);

		} while (false);
	}
	
	private static void _ParseCommand(String command)
	{
		System.out.println("解析命令:" + command);
		
		if(command == null)
		{
			return;
		}
		
		if(command.equals("num"))
		{
			ExecuteNumCommand();
		}
		else
		{
			// Split once: the command word, then the whole rest as the notice or nickname.
			String[] commands = command.split(" ", 2);
			
			if(commands.length == 2)
			{
				if(commands[0].equals("notice"))
				{
					// Returns before WaitServerMsg is set, so nothing is sent for this line.
					if(commands[1].length() > 100)
					{
						System.out.println("公告不允许太长");
						return;
					}
					
					ExecuteNoticeCommand(commands[1]);
				}
				else if(commands[0].equals("forbid"))
				{
					ExecuteForbidCommand(commands[1]);
				}
			}
		}
	}
	
	private static void ExecuteNumCommand()
	{
		WaitServerMsg = true;
		
		int methodid = 1;
		int classid = 18;	
		
		// The body length excludes its own 2-byte field: 4 covers the key and value length
		// prefixes and 2 the id bytes. For example, a 3-char key and value give 12, with a limit
		// of 14.
		int length = key.length() + value.length() + 4 + 2;
		_AddCommandHead(length, classid, methodid);
		
		buf.limit(length+2);
	}
	
	private static void ExecuteNoticeCommand(String notice)
	{
		WaitServerMsg = true;
		
		int methodid = 110;
		int classid = 18;	

		// 2 指的是string前面2个字节指示长度
		int length = key.length() + value.length() + 4 + 2 + (2+notice.getBytes(StandardCharsets.UTF_8).length);
		// The argument adds its prefix and UTF-8 bytes, so a notice of "hi" turns 12 into 16, with
		// a limit of 18.
		int pos = _AddCommandHead(length, classid, methodid);

		pos = _AddString(pos, notice);
		
		buf.limit(length+2);
	}
	
	private static void ExecuteForbidCommand(String nick)
	{
		WaitServerMsg = true;
		
		int methodid = 90;
		int classid = 18;	

		int length = key.length() + value.length() + 4 + 2 + (2+nick.getBytes(StandardCharsets.UTF_8).length);
		int pos = _AddCommandHead(length, classid, methodid);

		pos = _AddString(pos, nick);
		
		buf.limit(length+2);
	}
	
	//return int
	private static int _AddCommandHead(int length, int classid, int methodid)
	{
		// Writes from index 0 and returns the index after the value string, where callers append
		// their argument.
		int pos = 0;
		
		//length	
		buf.putShort(pos, (short)length);
		pos += 2;
		
		//---------write head
		//classid
		buf.put(pos, (byte)classid);
		pos ++;
		
		//methodid
		buf.put(pos, (byte)methodid);
		pos ++;
		
		//write key and value
		pos = _AddString(pos, key);
		pos = _AddString(pos, value);
		
		//return next
		return pos;
	}
	
	/**
	 * Writes a 2-byte big-endian byte count, then the UTF-8 bytes at pos, and returns the index
	 * just past them.
	 */
	private static int _AddString(int pos, String str)
	{
		byte[] child = str.getBytes(StandardCharsets.UTF_8);
		
		//string size
		buf.putShort(pos, (short)child.length);
		pos += 2;
		
		//string content
		for (int i = 0; i < child.length; ++i) 
		{
			buf.put(pos + i, child[i]);		
		} 
		
		//return next
		pos += child.length;
		
		return pos;
	}
}
