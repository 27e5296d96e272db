// Stand-in for the Raspberry Pi that the app watches the house through (a device, not rebuilt):
// its web server on port 80 (the alarm's PHP pages and the captured images), its capture service
// on port 8081 and its camera's MJPEG stream on port 8080, on this machine's loopback address.
// Run by hand (root, for port 80): java stubs/Raspberry.java; the tests start it themselves.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Raspberry
{
	public static volatile String alarm = "off";
	public static File workarea;
	static int photos = 0;
	static HttpServer web, video;
	static ServerSocket capture;

	public static void main(String[] args) throws IOException
	{
		start();
	}

	public static void start() throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		workarea = Files.createTempDirectory("WORKAREA").toFile();
		web = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		web.createContext("/Rpi/lire_etat_alarme.php", exchange -> reply(exchange, 200, alarm.getBytes()));
		web.createContext("/Rpi/mise_a_jour_alarme.php", exchange ->
		{
			for (String field : new String(exchange.getRequestBody().readAllBytes()).split("&"))
				if (field.startsWith("HttpData="))
					alarm = URLDecoder.decode(field.substring(9), StandardCharsets.UTF_8);
			reply(exchange, 200, new byte[0]);
		});
		web.createContext("/WORKAREA/", exchange ->
		{
			File image = new File(workarea, exchange.getRequestURI().getPath().substring(10));
			if (image.isFile())
				reply(exchange, 200, Files.readAllBytes(image.toPath()));
			else
				reply(exchange, 404, new byte[0]);
		});
		video = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
		video.createContext("/", Raspberry::stream);
		video.setExecutor(Executors.newCachedThreadPool());
		capture = new ServerSocket(8081, 50, loopback);
		web.start();
		video.start();
		new Thread(Raspberry::captures).start();
	}

	public static void stop() throws IOException
	{
		web.stop(0);
		video.stop(0);
		capture.close();
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// The camera: a small JPEG of one colour, another each time
	static byte[] photo() throws IOException
	{
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics colour = image.createGraphics();
		colour.setColor(Color.getHSBColor(photos++ * 0.1f, 1, 1));
		colour.fillRect(0, 0, 64, 48);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	// Port 8081: "cmd_capture_image" takes a photo, saves it in WORKAREA and answers its name
	static void captures()
	{
		while (!capture.isClosed())
		{
			try (Socket client = capture.accept())
			{
				if ("cmd_capture_image".equals(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine()))
				{
					Path image = Files.createTempFile(workarea.toPath(), "capture_", ".jpg");
					Files.write(image, photo());
					client.getOutputStream().write(image.getFileName().toString().getBytes());
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	// Port 8080, /?action=stream: photos as multipart/x-mixed-replace until the client goes away
	static void stream(HttpExchange exchange) throws IOException
	{
		if (!"action=stream".equals(exchange.getRequestURI().getQuery()))
		{
			reply(exchange, 404, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody())
		{
			while (true)
			{
				byte[] frame = photo();
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
				out.write(frame);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away
		}
	}
}
