/*
 * Part of the backend stand-in (stubs/, test side only; not the bus company's backend).
 * The shared ticket store: the tickets of the seed file data/bookings plus the orders placed
 * through Insert_Order, the seats blocked through BlockSeat, and seat occupancy per bus and date.
 * One store per BackendServer (Bookings.of), so every server starts from the seed file.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Bookings {

	/** One trip of an order (one PNR). status is the app's OrderStatus code (MyBookingActivity). */
	public static class Ticket {
		public String pnr;
		public String orderId;
		public String orderDetailId;
		public String mobile;
		public String email;
		public String name;
		public int fromCityId;
		public String fromCityName;
		public int toCityId;
		public String toCityName;
		public String journeyDate;   // dd-MM-yyyy
		public int routeId;          // route number of data/routes
		public String busId;         // trip code of route and date (ReferenceNumber / RouteID)
		public String seats;         // "5,6"
		public String genders;       // "M,F", one per seat
		public String pickupName;
		public String pickupTime;
		public String departureTime; // CityTime
		public double fare;
		public int status;           // 0 Pending, 3 Confirm, 4 Cancelled, 6 SelfCancel, ...

		/** Cancelled, abandoned and failed tickets free their seats. */
		public boolean holdsSeats() {
			return status < 4 || status > 8;
		}
	}

	public static final int PENDING = 0, CONFIRM = 3, CANCELLED = 4, SELF_CANCEL = 6;

	private static final Map<BackendServer, Bookings> STORES = new WeakHashMap<>();

	/** The store of one running stand-in, read from the seed file on first use. */
	public static synchronized Bookings of(BackendServer server) {
		Bookings b = STORES.get(server);
		if (b == null) {
			b = new Bookings();
			STORES.put(server, b);
		}
		return b;
	}

	public final List<Ticket> tickets = new ArrayList<>();
	/** Block reference -> trip code and the blocked seats with their genders. */
	private final Map<String, String> blockTrips = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> blockSeats = new LinkedHashMap<>();
	private int nextBlock = 7001, nextOrder = 90001, nextDetail = 50001, nextPnr = 30001;

	Bookings() {
		for (String line : BackendServer.dataLines("bookings")) {
			String[] f = line.split("\\|", -1);
			Ticket t = new Ticket();
			t.pnr = f[0];
			t.orderId = f[1];
			t.orderDetailId = f[2];
			t.mobile = f[3];
			t.email = f[4];
			t.name = f[5];
			t.fromCityId = Integer.parseInt(f[6]);
			t.fromCityName = f[7];
			t.toCityId = Integer.parseInt(f[8]);
			t.toCityName = f[9];
			t.journeyDate = date(f[10]);
			t.routeId = Integer.parseInt(f[11]);
			t.busId = tripCode(t.routeId, t.journeyDate);
			t.seats = f[12];
			t.genders = f[13];
			t.pickupName = f[14];
			t.pickupTime = f[15];
			t.departureTime = f[16];
			t.fare = Double.parseDouble(f[17]);
			t.status = Integer.parseInt(f[18]);
			tickets.add(t);
		}
	}

	/** A seed date: dd-MM-yyyy as written, or "+N" for N days from today. */
	public static String date(String s) {
		if (!s.startsWith("+")) {
			return s;
		}
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(1)));
		return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
	}

	/** One bus on one day: route number * 1000000 + yyMMdd, e.g. route 11 on 20-12-2025 -> 11251220. */
	public static String tripCode(int routeId, String date) {
		return String.valueOf(routeId * 1000000 + Integer.parseInt(date.substring(8, 10) + date.substring(3, 5) + date.substring(0, 2)));
	}

	public static int routeOf(String tripCode) {
		return Integer.parseInt(tripCode.trim()) / 1000000;
	}

	public static String dateOf(String tripCode) {
		String d = String.format("%06d", Integer.parseInt(tripCode.trim()) % 1000000);
		return d.substring(4, 6) + "-" + d.substring(2, 4) + "-20" + d.substring(0, 2);
	}

	/** Seats taken on a trip (booked or blocked) with the gender they are held for ("M"/"F"). */
	public synchronized Map<String, String> takenSeats(String tripCode) {
		Map<String, String> taken = new LinkedHashMap<>();
		for (Ticket t : tickets) {
			if (t.busId.equals(tripCode) && t.holdsSeats()) {
				String[] seats = t.seats.split(",");
				String[] genders = t.genders.split(",");
				for (int i = 0; i < seats.length; i++) {
					taken.put(seats[i], i < genders.length ? genders[i] : "M");
				}
			}
		}
		for (Map.Entry<String, String> b : blockTrips.entrySet()) {
			if (b.getValue().equals(tripCode)) {
				taken.putAll(blockSeats.get(b.getKey()));
			}
		}
		return taken;
	}

	/** Blocks the seats (seat -> gender) on a trip; null when one of them is already taken. */
	public synchronized String block(String tripCode, Map<String, String> seats) {
		Map<String, String> taken = takenSeats(tripCode);
		for (String seat : seats.keySet()) {
			if (taken.containsKey(seat)) {
				return null;
			}
		}
		String ref = String.valueOf(nextBlock++);
		blockTrips.put(ref, tripCode);
		blockSeats.put(ref, new LinkedHashMap<>(seats));
		return ref;
	}

	/**
	 * Records the trips of one order as pending tickets (one PNR each) under a new order id. The
	 * blocks holding their seats are released, the tickets hold the seats from now on.
	 */
	public synchronized String placeOrder(List<Ticket> trips) {
		String orderId = String.valueOf(nextOrder++);
		for (Ticket t : trips) {
			t.orderId = orderId;
			t.orderDetailId = String.valueOf(nextDetail++);
			t.pnr = String.valueOf(nextPnr++);
			t.status = PENDING;
			List<String> seats = java.util.Arrays.asList(t.seats.split(","));
			blockTrips.entrySet().removeIf(b -> b.getValue().equals(t.busId)
					&& seats.containsAll(blockSeats.get(b.getKey()).keySet()));
			blockSeats.keySet().retainAll(blockTrips.keySet());
			tickets.add(t);
		}
		return orderId;
	}

	public synchronized List<Ticket> byOrder(String orderId) {
		List<Ticket> found = new ArrayList<>();
		for (Ticket t : tickets) {
			if (t.orderId.equals(orderId)) {
				found.add(t);
			}
		}
		return found;
	}

	public synchronized List<Ticket> byMobile(String mobile) {
		List<Ticket> found = new ArrayList<>();
		for (Ticket t : tickets) {
			if (t.mobile.equals(mobile)) {
				found.add(t);
			}
		}
		return found;
	}

	public synchronized Ticket byPnr(String pnr) {
		for (Ticket t : tickets) {
			if (t.pnr.equals(pnr.trim())) {
				return t;
			}
		}
		return null;
	}

	/** For tests only (the gateway stand-in never calls it): the order's tickets become confirmed. */
	public synchronized void markPaid(String orderId) {
		for (Ticket t : byOrder(orderId)) {
			t.status = CONFIRM;
		}
	}
}
