/*
 * Runs GMTemp.main end to end: run swaps System.in and System.out, feeds it command lines and
 * points it at a loopback server that startServer opens fresh for each test. The server thread
 * copies every length-prefixed frame into received and answers it, so each test can compare those
 * bytes with frames built by frame() and check the printed text.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs GMTemp.main as a user does, against a server in the test that records each frame and
 * answers it with the reply the test chooses.
 */
public class GMTempTest
{
	private ServerSocket server;
	private Thread serverThread;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Volatile because the test thread sets it before run and the server thread reads it when
	 * answering.
	 */
	private volatile int reply;
	/**
	 * Becomes true only when the client closes at a frame boundary; an error from closing the
	 * server socket leaves it false.
	 */
	private volatile boolean ended;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 picks a free port, and the loopback address keeps the server off other
		// interfaces; only one connection is ever accepted per test.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serverThread = new Thread(this::serve);
		serverThread.start();
	}

	@After
	public void stopServer() throws IOException
	{
		// Closing the socket unblocks accept when main never connects, as in
		// tooFewArgumentsConnectsNowhere, so the server thread can end.
		server.close();
	}

	private void serve()
	{
		try (Socket socket = server.accept())
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true)
			{
				// Throws EOFException when the client closes before the next length, which is how
				// exitClosesTheConnection detects a clean close.
				int length = in.readUnsignedShort();
				byte[] frame = new byte[length];
				in.readFully(frame);
				// The two-byte prefix is written back big-endian so received matches frame() byte
				// for byte; for example, length 24 gives 0x00 then 0x18.
				received.write(length >> 8);
				received.write(length);
				received.write(frame);
				// The answer body is 6 bytes: the request's class and method bytes, then the
				// four-byte reply.
				out.writeShort(6);
				out.writeByte(frame[0]);
				out.writeByte(frame[1]);
				out.writeInt(reply);
			}
		}
		catch (IOException e)
		{
			ended = e instanceof EOFException;
		}
	}

	private String run(String input, String... args) throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		// Autoflush so every println reaches printed before main returns.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			GMTemp.main(args);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		// Decoded with the same UTF-8 used for the PrintStream, so the Chinese messages compare
		// correctly.
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	private String run(String input) throws Exception
	{
		return run(input, "localhost", String.valueOf(server.getLocalPort()));
	}

	// A request frame as the server must see it: class 18, the key and value, then the argument.
	private static byte[] frame(int methodid, String... strings) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeByte(18);
		out.writeByte(methodid);
		// writeUTF puts a two-byte length before the bytes; for these strings the bytes are the
		// same as in UTF-8.
		out.writeUTF("YOUR_KEY");
		out.writeUTF("YOUR_VALUE");
		for (String s : strings)
		{
			out.writeUTF(s);
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		// The prefix counts the body only, not its own two bytes.
		new DataOutputStream(whole).writeShort(body.size());
		body.writeTo(whole);
		return whole.toByteArray();
	}

	@Test
	public void tooFewArgumentsConnectsNowhere() throws Exception
	{
		String printed = run("num\n", "localhost");
		assertTrue(printed.contains("参数太少"));
		assertFalse(printed.contains("准备连接"));
	}

	@Test
	public void numSendsItsFrameAndPrintsTheResult() throws Exception
	{
		reply = 7;
		String printed = run("num\n");
		// frame(1) has a body of 1 + 1 + (2 + 8) + (2 + 10) = 24 bytes, and the prefix brings it
		// to 26.
		assertEquals(26, received.size());
		assertArrayEquals(frame(1), received.toByteArray());
		assertTrue(printed.contains("反馈结果:7"));
	}

	@Test
	public void noticeSendsItsTextAndATooLongOneNothing() throws Exception
	{
		// A notice of 101 characters must be refused with a message and send no frame.
		String tooLong = new String(new char[101]).replace('\0', 'a');
		String printed = run("notice hello\nnotice 你好\nnotice " + tooLong + "\n");
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(frame(110, "hello"));
		// 你好 is 6 bytes in UTF-8, so its string length field is 6.
		expected.write(frame(110, "你好"));
		assertArrayEquals(expected.toByteArray(), received.toByteArray());
		assertTrue(printed.contains("公告不允许太长"));
	}

	@Test
	public void forbidSendsTheNicknameAndANegativeReplyIsAnError() throws Exception
	{
		reply = -1;
		String printed = run("forbid bob\n");
		assertArrayEquals(frame(90, "bob"), received.toByteArray());
		assertTrue(printed.contains("反馈错误"));
		assertFalse(printed.contains("反馈结果"));
	}

	@Test
	public void aLineThatIsNoCommandSendsNothing() throws Exception
	{
		// "nums" begins with num but is no command, so neither line may reach the server.
		String printed = run("nums\nhello world\n");
		assertEquals(0, received.size());
		assertFalse(printed.contains("发送命令成功"));
	}

	@Test
	public void exitClosesTheConnection() throws Exception
	{
		// The num after exit must never be sent.
		run("exit\nnum\n");
		// Waits up to five seconds for the server thread to see the EOF before ended is checked.
		serverThread.join(5000);
		assertTrue(ended);
		assertEquals(0, received.size());
	}

	@Test
	public void theRestOfTheLineIsTheArgumentEvenWithExitOrSpacesInIt() throws Exception
	{
		// Rexit contains exit and the notice contains spaces; each whole rest of line must go out
		// as a single argument.
		run("forbid Rexit\nnotice server restarts at ten\n");
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(frame(90, "Rexit"));
		expected.write(frame(110, "server restarts at ten"));
		assertArrayEquals(expected.toByteArray(), received.toByteArray());
	}
}
