/*
 * Stand-in for the bus company's booking services (part of the backend stand-in, see
 * BackendServer): bus list, seat layout, boarding points, coupons, seat blocking, orders, and a
 * plain payment gateway page that only reports whether an order is paid (it never takes a payment;
 * tests mark an order paid with Bookings.of(server).markPaid(orderId)). Buses, pick-up points and
 * coupons come from data/routes, data/boardingpoints and data/coupons; tickets and blocked seats
 * live in the shared store Bookings.
 *
 * A bus on a day is one trip code (Bookings.tripCode): it is the RouteID and the ReferenceNumber
 * the app gets with the bus list and sends back for seats, boarding points, blocking and the order.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookingService {

	public static void register(BackendServer s) {
		final Bookings store = Bookings.of(s);
		final Map<Integer, String[]> routes = new LinkedHashMap<>();
		for (String line : BackendServer.dataLines("routes")) {
			String[] r = line.split("\\|");
			routes.put(Integer.parseInt(r[0]), r);
		}
		final List<String[]> pickUps = new ArrayList<>();
		for (String line : BackendServer.dataLines("boardingpoints")) {
			pickUps.add(line.split("\\|"));
		}
		final List<String[]> coupons = new ArrayList<>();
		for (String line : BackendServer.dataLines("coupons")) {
			coupons.add(line.split("\\|"));
		}

		// The buses running from -> to; EmptySeats counts the seats neither booked nor blocked that day.
		s.handle("GetAvailableRoutes_STax", p -> {
			StringBuilder rows = new StringBuilder();
			String date = p.get("JourneyDate");
			for (String[] r : routes.values()) {
				if (!r[4].equals(p.get("FromCityId")) || !r[6].equals(p.get("ToCityId"))) {
					continue;
				}
				String trip = Bookings.tripCode(Integer.parseInt(r[0]), date);
				boolean ac = r[11].equals("1"), sleeper = r[15].equals("sleeper");
				double base = Double.parseDouble(r[16]), tax = tax(r), total = base + tax;
				StringBuilder points = new StringBuilder();
				for (String[] b : pickUps) {
					if (b[0].equals(r[0])) {
						points.append(points.length() > 0 ? ", " : "").append(b[2]);
					}
				}
				rows.append("<AllRouteBusLists>")
						.append(el("CompanyID", r[2])).append(el("CompanyName", r[3]))
						.append(el("FromCityId", r[4])).append(el("FromCityName", r[5]))
						.append(el("ToCityId", r[6])).append(el("ToCityName", r[7]))
						.append(el("RouteID", trip)).append(el("RouteTimeID", r[1])).append(el("RouteName", r[8]))
						.append(el("RouteTime", r[9])).append(el("CityTime", r[9])).append(el("ArrivalTime", r[10]))
						.append(el("BusType", r[11])).append(el("BusTypeName", r[12])).append(el("BookingDate", date))
						.append(el("ArrangementID", r[13])).append(el("ArrangementName", r[14]))
						.append(el("AcSeatRate", ac && !sleeper ? total : 0)).append(el("AcSleeperRate", ac && sleeper ? total : 0))
						.append(el("AcSlumberRate", 0))
						.append(el("NonAcSeatRate", !ac && !sleeper ? total : 0)).append(el("NonAcSleeperRate", !ac && sleeper ? total : 0))
						.append(el("NonAcSlumberRate", 0))
						.append(el("AcSeatServiceTax", ac && !sleeper ? tax : 0)).append(el("AcSlpServiceTax", ac && sleeper ? tax : 0))
						.append(el("AcSlmbServiceTax", 0))
						.append(el("NonAcSeatServiceTax", !ac && !sleeper ? tax : 0)).append(el("NonAcSlpServiceTax", !ac && sleeper ? tax : 0))
						.append(el("NonAcSlmbServiceTax", 0))
						.append(el("BaseAcSeat", ac && !sleeper ? base : 0)).append(el("BaseAcSlp", ac && sleeper ? base : 0))
						.append(el("BaseAcSlmb", 0))
						.append(el("BaseNonAcSeat", !ac && !sleeper ? base : 0)).append(el("BaseNonAcSlp", !ac && sleeper ? base : 0))
						.append(el("BaseNonAcSlmb", 0))
						.append(el("BoardingPoints", points)).append(el("DroppingPoints", r[7]))
						.append(el("EmptySeats", 36 - store.takenSeats(trip).size()))
						.append(el("ReferenceNumber", trip)).append(el("ServiceTax", r[17]))
						.append(el("ServiceTaxRoundUp", 0)).append(el("IsIncludeTax", 0))
						.append(el("BusSeatType", sleeper ? 1 : 0))
						.append("</AllRouteBusLists>");
			}
			return rows.toString();
		});

		// Seater: 2+2, 9 rows of seats 1..36 on the lower deck. Sleeper: 2+1 berths (two grid rows
		// high), L1..L18 below and U1..U18 above. Available N (and IsLadiesSeat Y when held for a
		// woman) for the seats booked or blocked on that trip.
		s.handle("GetSeatArrangementDetails_STax_UBLB", p -> {
			String trip = p.get("RouteId");
			String[] r = routes.get(Bookings.routeOf(trip));
			Map<String, String> taken = store.takenSeats(trip);
			boolean sleeper = r[15].equals("sleeper");
			double base = Double.parseDouble(r[16]), tax = tax(r);
			int[] columns = sleeper ? new int[] { 1, 3, 4 } : new int[] { 1, 2, 4, 5 };
			StringBuilder rows = new StringBuilder();
			for (String deck : sleeper ? new String[] { "L", "U" } : new String[] { "" }) {
				for (int i = 0; i < (sleeper ? 18 : 36); i++) {
					String seatNo = deck + (i + 1);
					String tag = deck.equals("U") ? "UpBerth" : "LowBerth";
					rows.append('<').append(tag).append('>')
							.append(el("SeatID", (deck.equals("U") ? 100 : 0) + i + 1)).append(el("SeatNo", seatNo))
							.append(el("IsLadiesSeat", "F".equals(taken.get(seatNo)) ? "Y" : "N"))
							.append(el("SeatType", sleeper ? 1 : 0)).append(el("SeatCategory", sleeper ? 1 : 0))
							.append(el("SeatRate", Math.round(base + tax)))
							.append(el("Row", sleeper ? 2 * (i / 3) + 1 : i / 4 + 1)).append(el("Column", columns[i % columns.length]))
							.append(el("RowSpan", sleeper ? 1 : 0)).append(el("ColumnSpan", 0)).append(el("BlockType", 0))
							.append(el("UpLowBerth", deck.equals("U") ? "UB" : "LB"))
							.append(el("Available", taken.containsKey(seatNo) ? "N" : "Y")).append(el("IsLowPrice", 0))
							.append(el("ServiceTax", tax)).append(el("TotalFare", base + tax)).append(el("BaseFare", base))
							.append(el("StrMsg", "")).append("</").append(tag).append('>');
				}
			}
			return rows.toString();
		});

		s.handle("GetBoardingPointDetails", p -> {
			String route = String.valueOf(Bookings.routeOf(p.get("RouteId")));
			StringBuilder rows = new StringBuilder();
			for (String[] b : pickUps) {
				if (b[0].equals(route)) {
					rows.append("<ITSBoardingPoint>").append(el("PickUpID", b[1])).append(el("PickUpName", b[2]))
							.append(el("PickUpTime", b[3])).append("</ITSBoardingPoint>");
				}
			}
			return rows.toString();
		});

		// The coupon flagged default in data/coupons, if any.
		s.handle("GetDefaultDiscountCouponCode", p -> {
			for (String[] c : coupons) {
				if (c[4].equals("1")) {
					return "<GetDiscountCoupons>" + el("couponcode", c[1]) + "</GetDiscountCoupons>";
				}
			}
			return "";
		});

		// One row per journey (TripType 2 = round trip): fares and tax as the app sends them, less
		// the named coupon's discount on the base fare; an unknown code gives no discount.
		s.handle("GetDiscountCouponsB2CAPP", p -> {
			String code = p.get("CouponCode");
			String[] coupon = null;
			for (String[] c : coupons) {
				if (c[1].equalsIgnoreCase(code)) {
					coupon = c;
				}
			}
			StringBuilder rows = new StringBuilder();
			for (int journey = 1; journey <= Integer.parseInt(p.get("TripType")); journey++) {
				String leg = journey == 1 ? "Onward" : "Return";
				double base = Double.parseDouble(p.get(leg + "Fare")), tax = Double.parseDouble(p.get(leg + "Tax"));
				int seats = Math.max(1, Integer.parseInt(p.get(leg + "PassengerCount")));
				double discount = 0;
				String message = "";
				if (coupon != null) {
					discount = round(Math.min(base, coupon[2].equals("F") ? Double.parseDouble(coupon[3])
							: base * Double.parseDouble(coupon[3]) / 100));
					message = "Coupon " + coupon[1] + " applied: Rs " + discount + " off";
				} else if (code.length() > 0) {
					message = "Coupon code " + code + " is not valid";
				}
				rows.append("<GetDiscountCoupons>").append(el("JourneyType", journey))
						.append(el("Couponid", coupon != null ? coupon[0] : 0)).append(el("CouponCode", coupon != null ? coupon[1] : ""))
						.append(el("TotalBaseFare", round(base - discount))).append(el("TotalStaxWithOutRoundUp", tax))
						.append(el("TotalStax", tax)).append(el("STaxRoundUpAmount", 0))
						.append(el("TotalDiscount", discount)).append(el("Totalpayableamount", round(base - discount + tax)))
						.append(el("BaseFareList", perSeat(base - discount, seats))).append(el("ServiceTaxList", perSeat(tax, seats)))
						.append(el("RoundUpList", perSeat(0, seats))).append(el("CouponMsg", message))
						.append(el("DiscountStatus", discount > 0 ? 1 : 0)).append("</GetDiscountCoupons>");
			}
			return rows.toString();
		});

		// BlockSeatDetails: "seat,gender,fare,busType,category" per seat, joined by '*'.
		s.handle("BlockSeat", p -> {
			Map<String, String> seats = new LinkedHashMap<>();
			for (String seat : p.get("BlockSeatDetails").split("\\*")) {
				String[] f = seat.split(",");
				seats.put(f[0], f.length > 1 ? f[1] : "M");
			}
			String ref = store.block(p.get("BusId"), seats);
			String status = "Seats blocked";
			if (ref == null) {
				List<String> gone = new ArrayList<>(seats.keySet());
				gone.retainAll(store.takenSeats(p.get("BusId")).keySet());
				ref = "0";
				status = "Seat(s) " + String.join(", ", gone) + " already booked, please select other seats";
			}
			return "<ITSBlockSeatDetails>" + el("ReferenceNumber", ref) + el("Status", status) + "</ITSBlockSeatDetails>";
		});

		// The onward trip, and the return trip when the request has one, become pending tickets of one order.
		s.handle("Insert_Order", p -> {
			List<Bookings.Ticket> trips = new ArrayList<>();
			for (String leg : p.containsKey("ReturnBusId") ? new String[] { "Onward", "Return" } : new String[] { "Onward" }) {
				Bookings.Ticket t = new Bookings.Ticket();
				t.mobile = p.get("MobileNo");
				t.email = p.get("Email");
				t.name = p.get("PassengerName");
				t.fromCityId = Integer.parseInt(p.get(leg + "FromCityId"));
				t.fromCityName = p.get(leg + "FromCityName");
				t.toCityId = Integer.parseInt(p.get(leg + "ToCityId"));
				t.toCityName = p.get(leg + "ToCityName");
				t.busId = p.get(leg + "BusId");
				t.routeId = Bookings.routeOf(t.busId);
				t.journeyDate = Bookings.dateOf(t.busId);
				List<String> seats = new ArrayList<>(), genders = new ArrayList<>();
				for (String pair : p.get(leg + "SeatList").split("\\|")) {
					seats.add(pair.split(",")[0]);
					genders.add(pair.split(",")[1]);
				}
				t.seats = String.join(",", seats);
				t.genders = String.join(",", genders);
				t.pickupName = p.get(leg + "PickupName");
				t.pickupTime = "";
				for (String[] b : pickUps) {
					if (b[1].equals(p.get(leg + "PickupId"))) {
						t.pickupTime = b[3];
					}
				}
				t.departureTime = p.get(leg + "DepartureTime");
				t.fare = Double.parseDouble(p.get(leg + "Payable"));
				trips.add(t);
			}
			return "<Order>" + el("OrderID", store.placeOrder(trips)) + el("RedirectURL", s.pageUrl("/pay")) + "</Order>";
		});

		// Payment gateway stand-in: shows the order and that it is not paid; it takes no payment.
		s.page("/pay", p -> {
			List<Bookings.Ticket> trips = store.byOrder(String.valueOf(p.get("OrderID")));
			if (trips.isEmpty()) {
				return "<html><body><p>Unknown order</p></body></html>";
			}
			double amount = 0;
			for (Bookings.Ticket t : trips) {
				amount += t.fare;
			}
			boolean paid = trips.get(0).status == Bookings.CONFIRM;
			return "<html><body><h3>Payment gateway (stand-in)</h3><p>Order " + trips.get(0).orderId + ": Rs " + amount
					+ "</p><p>Status: " + (paid ? "paid" : "unpaid") + "</p></body></html>";
		});
	}

	private static double tax(String[] route) {
		return round(Double.parseDouble(route[16]) * Double.parseDouble(route[17]) / 100);
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static String perSeat(double amount, int seats) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < seats; i++) {
			list.add(String.valueOf(round(amount / seats)));
		}
		return String.join(",", list);
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}
}
