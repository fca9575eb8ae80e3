package com.prinevia.zdetection.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZVpnSettings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Vpn does simple request and response but looks to do a few more
 * specialized things.<br><br>
 * 
 * 1. It filters out any packet that is not a UDP packet.<br>
 * 2. It then inspects DNS requests for blocked hosts.<br>
 * 3. It then detects DNS responses and inspects those as well.<br>
 * 4. The service only creates 1 thread to handle the read and write of these.
 */
public class ZVpnService extends VpnService {

	/**
	 * Used to check if the service is running
	 */
	public static volatile boolean running = false;

	private final IBinder binder = new LocalBinder();
	private PacketWorker worker;
	private ParcelFileDescriptor vpnInterface = null;

	// keeps track of the transaction/port so we can send the response back
	private SparseIntArray transactionPorts = new SparseIntArray();

	// used to keep track of all blacklisted domains
	private List<String> blacklistedDomains = new ArrayList<String>();

	// used to keep track of all whitelisted domains
	private List<String> whitelistedDomains = new ArrayList<String>();

	// used to keep track of all blacklisted addresses
	private List<ZVpnSettings.AddressRule> blacklistedAddresses = new ArrayList<ZVpnSettings.AddressRule>();

	// used to keep track of all whitelisted addresses
	private List<ZVpnSettings.AddressRule> whitelistedAddresses = new ArrayList<ZVpnSettings.AddressRule>();

	private boolean defaultBlock = false;

	// contains the rules a toast was already shown for so we dont continuously show the same toast
	private Set<String> notifiedHosts = new HashSet<String>();

	// used to show a toast when a host was blocked
	private Handler handler;

	private void showBlockToast(final String host, final String rule) {
		// we only want to show each blocking rule once
		if (notifiedHosts.contains(rule)) {
			return;
		} else {
			notifiedHosts.add(rule);
		}

		// show a toast
		handler.post(new Runnable() {
			public void run() {
				String message;

				if (rule != null && !rule.equals("default")) {
					message = getString(R.string.network_sinkhole_block_single, rule);
				} else {
					message = getString(R.string.network_sinkhole_block_all);
				}

				Toast toast = Toast.makeText(ZVpnService.this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * Stops the service
	 */
	public void stop() {
		try {
			running = false;
			ZLog.i("ZVpnService","Stopping..");
			worker.interrupt();
			vpnInterface.close();
		} catch (Exception e) {
			ZLog.errorException("Error stopping zVPN", e);
		}
		this.stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		running = true;

		// this is to get main application thread for showing toasts
		handler = new Handler();

		Builder builder = new Builder();
		builder.addAddress("10.0.0.2", 32);
		builder.addRoute("1.1.1.1", 32);
		builder.addDnsServer("1.1.1.1");

		// get all the blacklist settings for domains and addresses and store them
		// filtering is done by keeping all blacklisted content in memory and checking
		// it directly.
		ZVpnSettings zVpnSettings = new ZVpnSettings(getApplicationContext());

		blacklistedDomains.addAll(zVpnSettings.getBlacklistedDomains());
		whitelistedDomains.addAll(zVpnSettings.getWhitelistedDomains());

		blacklistedAddresses.addAll(zVpnSettings.getBlacklistedAddressess());
		whitelistedAddresses.addAll(zVpnSettings.getWhitelistedAddressess());

		defaultBlock = zVpnSettings.isDefaultBlock();

		try {
			vpnInterface = builder
					.setSession("VPN Service")
					.setConfigureIntent(null)
					.establish();
		} catch (Exception e) {
			ZLog.errorException("Error getting vpnInterface", e);
		}

		if (vpnInterface == null) {
			ZLog.i("ZVpnService", "vpnInterface not able to be created, stopping..");
			this.stopSelf();
			return;
		}

		worker = new PacketWorker(vpnInterface.getFileDescriptor());
		worker.start();
		ZLog.i("ZVpnService", "Starting..");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}

	public class LocalBinder extends Binder {
		public ZVpnService getService() {
			return ZVpnService.this;
		}
	}

	private class PacketWorker extends Thread {
		private final FileDescriptor fileDescriptor;
		private final int bufferSize = 65535;

		PacketWorker(FileDescriptor fileDescriptor) {
			this.fileDescriptor = fileDescriptor;
		}

		private void handleTunnelPacket(FileChannel tunIn, FileChannel tunOut, ByteBuffer inBuffer, DatagramChannel socket) throws IOException {
			int read;
			// -----------------------------------------------
			// handle packet from tunnel (outbound connection)
			inBuffer.clear();
			if ((read = tunIn.read(inBuffer)) > 0) {
				ZLog.i("ZVpnService", "Read " + read + " bytes");

				inBuffer.flip();

				IpHeader ipHeader = IpHeader.parse(inBuffer, null);
				ZLog.i("ZVpnService", "{}", ipHeader);

				if (ipHeader.protocol != 17) {
					// for now we only care about UDP packets
					return;
				}

				UdpHeader udpHeader = UdpHeader.parse(inBuffer, null);
				ZLog.i("ZVpnService", "{}", udpHeader);

				// only process DNS packets
				if (udpHeader.dstPort != 53) {
					return;
				}

				DnsHeader dnsHeader = DnsHeader.parse(inBuffer, null);
				ZLog.i("ZVpnService", "{}", dnsHeader);

				DnsQuestion dnsQuestion = DnsQuestion.parse(inBuffer, null);
				ZLog.i("ZVpnService", "{}", dnsQuestion);

				if (dnsQuestion.host != null) {

					boolean blockedHost = false;
					String blockedRule = "default";

					if (defaultBlock) {
						blockedRule = "default";
						blockedHost = true;

						// if the host is explicitly whitelisted then its ok to go through
						for (String whitelistedDomain : whitelistedDomains) {
							if (dnsQuestion.host.equals(whitelistedDomain) || dnsQuestion.host.endsWith("." + whitelistedDomain)) {
								ZLog.w("ZVpnService", "whitelisted host detected, allowing");

								blockedHost = false;
							}
						}

					} else {
						// check to see if the host is blacklisted
						for (String blacklistedDomain : blacklistedDomains) {
							if (dnsQuestion.host.equals(blacklistedDomain) || dnsQuestion.host.endsWith("." + blacklistedDomain)) {
								ZLog.w("ZVpnService", "blacklisted host detected, blocking");
								blockedHost = true;
								blockedRule = blacklistedDomain;
							}
						}
					}

					// lets cancel this request and send back bad data
					if (blockedHost) {
						ZLog.w("ZVpnService", "bad host detected, blocking");

						// we have to copy this over so we can write the reply in here but
						// still be able to read the original inbuffer
						ByteBuffer dnsBackBuffer = ByteBuffer.allocate(bufferSize);
						DnsHeader.write(dnsBackBuffer, dnsHeader.transactionId, 0x8180, 1, 1, 0, 0);
						DnsQuestion.write(dnsBackBuffer, dnsQuestion.host, 1, 1);
						DnsResource.write(dnsBackBuffer, dnsQuestion.host, 1, 1, 1, new byte[] { 0x00, 0x00, 0x00, 0x00});

						int dnsBackLength = dnsBackBuffer.position();

						ZLog.i("ZVpnService", "size:" + dnsBackLength);

						ByteBuffer ipBackHeaderBuffer = ByteBuffer.allocate(20 + UdpHeader.LENGTH);
						IpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", udpHeader.srcPort), 17, dnsBackLength + UdpHeader.LENGTH);
						UdpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", udpHeader.srcPort), dnsBackLength);

						ipBackHeaderBuffer.flip();
						dnsBackBuffer.flip();

						IpHeader backIpHeader = IpHeader.parse(ipBackHeaderBuffer, null);
						ZLog.i("ZVpnService inject", "{}", backIpHeader);
						UdpHeader backUdpHeader = UdpHeader.parse(ipBackHeaderBuffer, null);
						ZLog.i("ZVpnService inject", "{}", backUdpHeader);
						DnsHeader dnsBackHeader = DnsHeader.parse(dnsBackBuffer, null);
						ZLog.i("ZVpnService inject", "{}", dnsBackHeader);
						DnsQuestion dnsBackQuestion = DnsQuestion.parse(dnsBackBuffer, null);
						ZLog.i("ZVpnService inject", "{}", dnsBackQuestion);
						DnsResource dnsBackResource = DnsResource.parse(dnsBackBuffer, null);
						ZLog.i("ZVpnService inject", "{}", dnsBackResource);


						ipBackHeaderBuffer.flip();
						dnsBackBuffer.flip();

						ByteBuffer[] backBuffers = new ByteBuffer[2];
						backBuffers[0] = ipBackHeaderBuffer;
						backBuffers[1] = dnsBackBuffer;

						long dnsBackWritten = tunOut.write(backBuffers);
						ZLog.i("ZVpnService", "written2: " + dnsBackWritten);

						showBlockToast(dnsBackQuestion.host, blockedRule);

						return;
					}
				}

				// track the transaction so we can redirect the response back to the right client
				transactionPorts.put(dnsHeader.transactionId, udpHeader.srcPort);

				// otherwise this is valid traffic, lets process the data
				// we need to move the buffer back to 0 position so we can
				// write it out to the network.
				inBuffer.rewind();

				// skip over IP header
				IpHeader.parse(inBuffer, null);

				// skip over udp header
				UdpHeader.parse(inBuffer, null);

				// write the content of this dns request to the network
				int written = socket.write(inBuffer);
				ZLog.i("ZVpnService", "written1: " + written);
			}
		}

		private void handleDnsResponse(FileChannel tunOut, ByteBuffer outBuffer, DatagramChannel socket) throws IOException {
			int read;

			// ---------------------------------------------
			// handle packet from receiver (inbound connection)
			outBuffer.clear();
			if ((read = socket.read(outBuffer)) > 0) {
				ZLog.i("ZVpnService", "read2: " + read);

				outBuffer.flip();

				DnsHeader dnsHeader = DnsHeader.parse(outBuffer, null);
				ZLog.i("ZVpnService response", dnsHeader.toString());

				// store dns questions and answers so we can see whats blocked
				List<DnsQuestion> dnsQuestions = new ArrayList<DnsQuestion>();
				List<DnsResource> dnsAnswers = new ArrayList<DnsResource>();

				// pull out the different request
				String dnsHost = null;
				DnsQuestion dnsQuestion;
				for (int dnsQuestionIdx = 0; dnsQuestionIdx < dnsHeader.numQuestions; dnsQuestionIdx++) {
					dnsQuestion = DnsQuestion.parse(outBuffer, null);
					ZLog.i("ZVpnService response", "{}", dnsQuestion);
					dnsQuestions.add(dnsQuestion);

					// save the last dns question of the host
					dnsHost = dnsQuestion.host;
				}

				for (int dnsAnswerIdx = 0; dnsAnswerIdx < dnsHeader.numAnswers; dnsAnswerIdx++) {
					DnsResource dnsAnswer = DnsResource.parse(outBuffer, null);
					ZLog.i("ZVpnService response", "{}", dnsAnswer);
					dnsAnswers.add(dnsAnswer);
				}

				// go through the response to see if an address is blocked
				// check to see if we are default deny
				boolean blockedAddress = false;
				String blockedRule = "default";

				if (defaultBlock && whitelistedDomains.isEmpty() && blacklistedDomains.isEmpty()) {
					blockedRule = "default";
					blockedAddress = true;

					for (DnsResource resource : dnsAnswers) {

						// if the address is explicitly whitelisted then its ok to go through
						for (ZVpnSettings.AddressRule whitelistedAddress : whitelistedAddresses) {
							if (resource.matches(whitelistedAddress)) {
								blockedAddress = false;
							}
						}
					}

				} else {
					// otherwise check to see if it is blacklisted
					for (DnsResource resource : dnsAnswers) {
						for (ZVpnSettings.AddressRule blacklistedAddress : blacklistedAddresses) {
							if (resource.matches(blacklistedAddress)) {
								blockedAddress = true;
								blockedRule = blacklistedAddress.address + "/" + blacklistedAddress.prefixLength;
							}
						}
					}
				}

				// send the response back to the network client
				outBuffer.rewind();

				// get the transaction port so we know where to send it to
				int port = transactionPorts.get(dnsHeader.transactionId);

				ZLog.i("ZVpnService", "response dns header: " + dnsHeader);
				ZLog.i("ZVpnService", "response port: " + port);

				// return bad response since we block it above
				if (blockedAddress) {
					ZLog.w("ZVpnService", "bad address detected, blocking");

					// we have to copy this over so we can write the reply in here but
					// still be able to read the original inbuffer
					ByteBuffer dnsBackBuffer = ByteBuffer.allocate(bufferSize);
					DnsHeader.write(dnsBackBuffer, dnsHeader.transactionId, 0x8180, 1, 1, 0, 0);
					DnsQuestion.write(dnsBackBuffer, dnsHost, 1, 1);
					DnsResource.write(dnsBackBuffer, dnsHost, 1, 1, 1, new byte[] { 0x00, 0x00, 0x00, 0x00});

					int dnsBackLength = dnsBackBuffer.position();

					ZLog.i("ZVpnService", "size:" + dnsBackLength);

					ByteBuffer ipBackHeaderBuffer = ByteBuffer.allocate(20 + UdpHeader.LENGTH);
					IpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", port), 17, dnsBackLength + UdpHeader.LENGTH);
					UdpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", port), dnsBackLength);

					ipBackHeaderBuffer.flip();
					dnsBackBuffer.flip();

					IpHeader backIpHeader = IpHeader.parse(ipBackHeaderBuffer, null);
					ZLog.i("ZVpnService inject", "{}", backIpHeader);
					UdpHeader backUdpHeader = UdpHeader.parse(ipBackHeaderBuffer, null);
					ZLog.i("ZVpnService inject", "{}", backUdpHeader);
					DnsHeader dnsBackHeader = DnsHeader.parse(dnsBackBuffer, null);
					ZLog.i("ZVpnService inject", "{}", dnsBackHeader);
					DnsQuestion dnsBackQuestion = DnsQuestion.parse(dnsBackBuffer, null);
					ZLog.i("ZVpnService inject", "{}", dnsBackQuestion);
					DnsResource dnsBackResource = DnsResource.parse(dnsBackBuffer, null);
					ZLog.i("ZVpnService inject", "{}", dnsBackResource);

					ipBackHeaderBuffer.flip();
					dnsBackBuffer.flip();

					ByteBuffer[] backBuffers = new ByteBuffer[2];
					backBuffers[0] = ipBackHeaderBuffer;
					backBuffers[1] = dnsBackBuffer;

					long dnsBackWritten = tunOut.write(backBuffers);
					ZLog.i("ZVpnService", "written2: " + dnsBackWritten);

					showBlockToast(dnsHost, blockedRule);
				} else {
					// legit response so lets send that back
					ByteBuffer ipBackHeaderBuffer = ByteBuffer.allocate(20 + UdpHeader.LENGTH);

					// write the ip and udp header of this packet to go back to the inbound connection
					IpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", port), 17, read + UdpHeader.LENGTH);
					UdpHeader.write(ipBackHeaderBuffer, new InetSocketAddress("1.1.1.1", 53), new InetSocketAddress("10.0.0.2", port), read);

					ipBackHeaderBuffer.flip();

					ByteBuffer[] backBuffers = new ByteBuffer[2];
					backBuffers[0] = ipBackHeaderBuffer;
					backBuffers[1] = outBuffer;

					long bytesWritten = tunOut.write(backBuffers);
					ZLog.i("ZVpnService", "written2: " + bytesWritten);
				}
			}
		}

		@Override
		public void run() {
			FileInputStream in = new FileInputStream(fileDescriptor);
			FileChannel tunIn = in.getChannel();

			FileOutputStream out = new FileOutputStream(fileDescriptor);
			FileChannel tunOut = out.getChannel();

			ByteBuffer packet = ByteBuffer.allocate(bufferSize);

			ZLog.i("ZVpnService","Starting worker..");

			try {
				DatagramChannel outboundPipe = DatagramChannel.open();

				outboundPipe.configureBlocking(false);
				outboundPipe.connect(new ZVpnSettings(getApplicationContext()).getUpstreamDns());

				Selector s = Selector.open();
				outboundPipe.register(s, SelectionKey.OP_READ);

				while (!Thread.interrupted()) {
					try {
						handleTunnelPacket(tunIn, tunOut, packet, outboundPipe);
					} catch (BufferUnderflowException | BufferOverflowException | IllegalArgumentException e) {
						ZLog.w("ZVpnService", "Dropping malformed tunnel packet");
					} catch (IOException e) {
						ZLog.w("ZVpnService", "Dropping tunnel packet: " + e);
					}

					try {
						handleDnsResponse(tunOut, packet, outboundPipe);
					} catch (BufferUnderflowException | BufferOverflowException | IllegalArgumentException e) {
						ZLog.w("ZVpnService", "Dropping malformed dns response");
					} catch (IOException e) {
						ZLog.w("ZVpnService", "Dropping dns response: " + e);
					}
				}

				s.close();
				outboundPipe.close();

				Thread.sleep(100);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static class IpHeader {
		int version;
		int headerLength;
		int typeOfService;
		int length;

		int id;
		int flags;
		int fragmentOffset;

		int ttl;
		int protocol;
		int checksum;

		byte src[];
		byte dst[];

		public static IpHeader parse(ByteBuffer buffer, IpHeader header) {
			if (header == null) {
				header = new IpHeader();
			}

			byte versionAndLength = buffer.get();
			header.version = (versionAndLength >> 4) & 0xFF;
			if (header.version != 4) {
				ZLog.i("ipheader", "not ipv4 : " + versionAndLength + " : " + header.version);
			} else {
				header.headerLength = (versionAndLength & 0x0F) * 4;
				header.typeOfService = buffer.get() & 0xFF;
				header.length = buffer.getShort() & 0xFFFF;

				header.id = buffer.getShort() & 0xFFFF;

				int flagsAndOffset = buffer.getShort() & 0xFFFF;
				header.flags = flagsAndOffset >> 5;
				header.fragmentOffset = flagsAndOffset & 0x1FFF;

				header.ttl = buffer.get() & 0xFF;
				header.protocol = buffer.get() & 0xFF;
				header.checksum = buffer.getShort() & 0xFFFF;

				if (header.src == null || header.src.length != 4) {
					header.src = new byte[4];
				}

				if (header.dst == null || header.dst.length != 4) {
					header.dst = new byte[4];
				}

				header.src[0] = buffer.get();
				header.src[1] = buffer.get();
				header.src[2] = buffer.get();
				header.src[3] = buffer.get();

				header.dst[0] = buffer.get();
				header.dst[1] = buffer.get();
				header.dst[2] = buffer.get();
				header.dst[3] = buffer.get();

				// skip the rest of the header
				buffer.position(header.headerLength);
			}

			return header;
		}

		private static void computeChecksum(ByteBuffer buffer) {
			buffer.position(0);

			int sum = 0;

			// Compute checksum
			int length = 20;
			while (length > 0) {
				sum += 0xFFFF & buffer.getShort();
				length -= 2;
			}
			while (sum >> 16 > 0) {
				sum = (sum & 0xFFFF) + (sum >> 16);
			}

			sum = ~sum;
			buffer.putShort(10, (short) sum);
		}

		public static void write(ByteBuffer buffer, InetSocketAddress src, InetSocketAddress dst, int protocol, int length) {
			final byte srcAddress[] = src.getAddress().getAddress();
			final byte dstAddress[] = dst.getAddress().getAddress();

			// start of by protocol version and header length
			buffer.put((byte) (4 << 4 | 5));

			// next set the type of service
			buffer.put((byte) 0);

			// next set it's length
			buffer.putShort((short) (20 + length));

			// next set the id, flags and fragment offset
			buffer.putShort((short) 0);
			buffer.putShort((short) 0);

			// now write the time to live
			buffer.put((byte) 100);

			// next write the protocol
			buffer.put((byte) protocol);

			// next write the checksum (initialize it empty)
			buffer.putShort((short) 0);

			// next write the source
			if (srcAddress.length == 4 && dstAddress.length == 4) {
				for (byte anAddress : srcAddress) {
					buffer.put(anAddress);
				}
			}

			// next write the destination
			if (srcAddress.length == 4 && dstAddress.length == 4) {
				for (byte anAddress : dstAddress) {
					buffer.put(anAddress);
				}
			}

			// finally set the checksum
			computeChecksum(buffer);
		}

		@Override
		public String toString() {
			return "IP{" +
					"version=" + version +
					", headerLength=" + headerLength +
					", typeOfService=" + typeOfService +
					", length=" + length +
					", id=" + id +
					", flags=" + flags +
					", fragmentOffset=" + fragmentOffset +
					", ttl=" + ttl +
					", protocol=" + protocol +
					", checksum=" + checksum +
					", src=" + Arrays.toString(src) +
					", dst=" + Arrays.toString(dst) +
					'}';
		}
	}

	private static class UdpHeader {
		public static final int LENGTH = 8;

		int srcPort;
		int dstPort;
		int length;
		int checksum;

		public static UdpHeader parse(ByteBuffer buffer, UdpHeader header) {
			if (header == null) {
				header = new UdpHeader();
			}

			header.srcPort = buffer.getShort() & 0xFFFF;
			header.dstPort = buffer.getShort() & 0xFFFF;
			header.length = buffer.getShort() & 0xFFFF;
			header.checksum = buffer.getShort() & 0xFFFF;

			return header;
		}

		public static void write(ByteBuffer buffer, InetSocketAddress src, InetSocketAddress dst, int length) {
			// start by writing the source port
			buffer.putShort((short) src.getPort());

			// next write the destination port
			buffer.putShort((short) dst.getPort());

			// next write the length (+ 8 for the udp header)
			buffer.putShort((short) (LENGTH + length));

			// add in an empty checksum
			buffer.putShort((short) 0);
		}

		@Override
		public String toString() {
			return "UDP{" +
					"srcPort=" + srcPort +
					", dstPort=" + dstPort +
					", length=" + length +
					", checksum=" + checksum +
					'}';
		}
	}

	private static class DnsHeader {
		int transactionId;
		int flags;
		int numQuestions;
		int numAnswers;
		int numAuthorities;
		int numAdditional;

		public static DnsHeader parse(ByteBuffer buffer, DnsHeader header) {
			if (header == null) {
				header = new DnsHeader();
			}

			header.transactionId = buffer.getShort() & 0xFFFF;
			header.flags = buffer.getShort() & 0xFFFF;
			header.numQuestions = buffer.getShort() & 0xFFFF;
			header.numAnswers = buffer.getShort() & 0xFFFF;
			header.numAuthorities = buffer.getShort() & 0xFFFF;
			header.numAdditional = buffer.getShort() & 0xFFFF;

			return header;
		}

		public static void write(ByteBuffer buffer, int transactionId, int flags, int numQuestions, int numAnswers, int numAuthorities, int numAdditional) {
			// start by writing the transaction id
			buffer.putShort((short) transactionId);

			// next write the flags
			buffer.putShort((short) flags);

			// next write the record counts
			buffer.putShort((short) numQuestions);
			buffer.putShort((short) numAnswers);
			buffer.putShort((short) numAuthorities);
			buffer.putShort((short) numAdditional);
		}

		@Override
		public String toString() {
			return "DNSHeader{" +
					"TID=" + transactionId +
					", Flags=" + flags +
					", NumQuestions=" + numQuestions +
					", NumAnswers=" + numAnswers +
					", NumAuthorities=" + numAuthorities +
					", NumAdditional=" + numAdditional +
					'}';
		}
	}

	private static class DnsQuestion {
		String host;
		int type;
		int cls;

		public static DnsQuestion parse(ByteBuffer buffer, DnsQuestion question) {
			if (question == null) {
				question = new DnsQuestion();
			}

			question.host = "";
			int labelLength = 1;
			while (labelLength > 0) {
				labelLength = buffer.get() & 0xff;

				StringBuilder labelBuilder = new StringBuilder();
				for (int labelIndex = 0; labelIndex < labelLength; labelIndex++) {
					labelBuilder.append((char) buffer.get());
				}

				if (labelBuilder.toString().length() > 0) {
					if (question.host.length() > 0) {
						question.host += ".";
					}
					question.host += labelBuilder.toString();
				}
			}

			question.type = buffer.getShort();
			question.cls = buffer.getShort();

			return question;
		}

		public static void write(ByteBuffer buffer, String host, int type, int cls) {
			// when writing out the host we first need to split it up by .
			for (String label : host.split("\\.")) {
				buffer.put((byte) label.length());
				buffer.put(label.getBytes());
			}

			// we need to write out the final label
			buffer.put((byte) 0);

			// write the record type and class
			buffer.putShort((short) type);
			buffer.putShort((short) cls);
		}

		@Override
		public String toString() {
			return "DNSQuestion{" +
					"host='" + host + '\'' +
					", type=" + type +
					", cls=" + cls +
					'}';
		}
	}

	private static class DnsResource {
		String host;
		int type;
		int cls;
		int ttl;
		int rdLength;
		byte[] rdData;

		public static DnsResource parse(ByteBuffer buffer, DnsResource header) {
			if (header == null) {
				header = new DnsResource();
			}

			StringBuilder host = new StringBuilder();
			int labelLength = 1;
			while (labelLength > 0) {
				labelLength = buffer.get() & 0xff;
				if (labelLength > 0x80) {
					// compressed name pointer: consume the next byte and exit
					buffer.get();
					break;
				}
				StringBuilder labelBuilder = new StringBuilder();
				for (int labelIndex = 0; labelIndex < labelLength; labelIndex++) {
					labelBuilder.append((char) buffer.get());
				}
				host.append(labelBuilder);
				host.append(".");
			}

			header.host = host.toString();

			header.type = buffer.getShort() & 0xFFFF;
			header.cls = buffer.getShort() & 0xFFFF;
			header.ttl = buffer.getInt();
			header.rdLength = buffer.getShort() & 0xFFFF;

			header.rdData = new byte[header.rdLength];
			buffer.get(header.rdData);

			return header;
		}

		public static void write(ByteBuffer buffer, String host, int type, int cls, int ttl, byte[] rdData) {
			// when writing out the host we first need to split it up by .
			for (String label : host.split("\\.")) {
				buffer.put((byte) label.length());
				buffer.put(label.getBytes());
			}

			// we need to write out the final label
			buffer.put((byte) 0);

			// write the record type and class
			buffer.putShort((short) type);
			buffer.putShort((short) cls);

			// TTL is next
			buffer.putInt(ttl);

			// rdData is next
			buffer.putShort((short) rdData.length);
			buffer.put(rdData);
		}

		// checks whether this A record's address lies in the rule's address range
		private boolean matches(ZVpnSettings.AddressRule addressRule) {
			if (cls == 1) {
				if (type == 1) {
					long ip = 0;

					for (int x = 0; x < rdLength; x++) {
						ip <<= 8;
						ip |= (rdData[x] & 0xFF);
					}

					long min = addressRule.ip & addressRule.mask;
					long max = ((~addressRule.mask + min) & 0xFFFFFFFFL) + 1;

					return (ip >= min && ip < max);
				}
			}

			return false;
		}

		@Override
		public String toString() {
			return "DNSResource{" +
					"host='" + host + '\'' +
					", type=" + type +
					", cls=" + cls +
					", ttl=" + ttl +
					", rdlength=" + rdLength +
					", rddata=" + Arrays.toString(rdData) +
					'}';
		}
	}
}
