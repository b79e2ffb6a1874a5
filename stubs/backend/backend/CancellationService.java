/*
 * Stand-in for the bus company's ticket cancellation calls (part of the backend stand-in, see
 * BackendServer). Works on the shared ticket store (Bookings); the refund rules, and the policy page
 * made from them, come from the seed file data/cancellation_policy. It is not the real service.
 */
package backend;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CancellationService {
	/** The salt the app appends to each cancellation signature (ConfirmCancelActivity.API_KEY). */
	static final String API_KEY = "YOUR_API_KEY";

	public static void register(BackendServer s) {
		final Bookings bookings = Bookings.of(s);
		final List<int[]> rules = new ArrayList<>();
		StringBuilder policy = new StringBuilder("<h3>Cancellation Policy</h3><table>");
		for (String line : BackendServer.dataLines("cancellation_policy")) {
			String[] r = line.split("\\|");
			int[] rule = { Integer.parseInt(r[0]), Integer.parseInt(r[1]) };
			policy.append("<tr><td>").append(rule[0] > 0 ? "At least " + rule[0] + " hours"
					: "Less than " + rules.get(rules.size() - 1)[0] + " hours")
					.append(" before departure</td><td>").append(rule[1]).append("% refund</td></tr>");
			rules.add(rule);
		}
		final String policyRow = "<CancellationPolicy><PolictyHTML><![CDATA[" + policy + "</table>]]></PolictyHTML></CancellationPolicy>";
		s.handle("GetCancellationPolicy_B2C", p -> policyRow);

		s.handle("TicketCancellationDetails_B2C", p -> {
			Bookings.Ticket t = bookings.byPnr(p.get("PnrNo"));
			String why = null;
			if (t == null) {
				why = "No ticket was found with this PNR number.";
			} else if (!t.email.equalsIgnoreCase(p.get("Email").trim())) {
				why = "The email address does not match this ticket.";
			} else if (!String.valueOf(t.fromCityId).equals(p.get("FromCityId"))
					|| !String.valueOf(t.toCityId).equals(p.get("ToCityId")) || !isoDate(t).equals(p.get("JourneyDate"))) {
				why = "The cities or journey date do not match this ticket.";
			} else if (t.status == Bookings.CANCELLED || t.status == Bookings.SELF_CANCEL) {
				why = "This ticket is already cancelled.";
			} else if (t.status != Bookings.CONFIRM) {
				why = "This ticket is not confirmed, so it cannot be cancelled.";
			} else if (hoursLeft(t) < 0) {
				why = "This journey has already started; the ticket can no longer be cancelled.";
			}
			if (why != null) {
				return "<TicketCancelDetails><StatusMsg>" + why + "</StatusMsg></TicketCancelDetails>";
			}
			StringBuilder rows = new StringBuilder();
			for (Bookings.Ticket trip : bookings.byOrder(t.orderId)) {
				if (trip.status == Bookings.CONFIRM && hoursLeft(trip) >= 0) {
					rows.append("<TicketCancelDetails><FromCityId>").append(trip.fromCityId)
							.append("</FromCityId><ToCityId>").append(trip.toCityId).append("</ToCityId><SubRoute>")
							.append(trip.fromCityName).append(" - ").append(trip.toCityName).append("</SubRoute><PNRNo>")
							.append(trip.pnr).append("</PNRNo><OrderDetailID>").append(trip.orderDetailId)
							.append("</OrderDetailID><OrderID>").append(trip.orderId).append("</OrderID><OrderAmount>")
							.append(trip.fare).append("</OrderAmount><RefundPer>").append(refundPercent(rules, trip))
							.append("</RefundPer><RefundAmount>").append(refund(rules, trip)).append("</RefundAmount><SeatNames>")
							.append(trip.seats).append("</SeatNames><JourneyDate>").append(isoDate(trip))
							.append("</JourneyDate><CustName>").append(trip.name).append("</CustName><CustMobile>")
							.append(trip.mobile).append("</CustMobile></TicketCancelDetails>");
				}
			}
			return rows.toString();
		});

		s.handle("TicketConfirmCancellation_B2C", p -> {
			synchronized (bookings) {
				String[] details = p.get("OrderDetailId").split(",");
				String[] checksums = p.get("Checksum").split(",");
				List<Bookings.Ticket> trips = new ArrayList<>();
				for (int i = 0; i < details.length; i++) {
					Bookings.Ticket t = null;
					for (Bookings.Ticket trip : bookings.byOrder(p.get("OrderId"))) {
						if (trip.orderDetailId.equals(details[i].trim())) {
							t = trip;
						}
					}
					if (t == null || i >= checksums.length || !checksums[i].equals(md5(t.pnr + "|" + t.orderId + "|"
							+ t.orderDetailId + "|" + refund(rules, t) + "|" + API_KEY))) {
						return confirmRow(0, "The cancellation request could not be verified.", "");
					}
					if (t.status == Bookings.CANCELLED || t.status == Bookings.SELF_CANCEL) {
						return confirmRow(0, "Ticket PNR " + t.pnr + " is already cancelled.", "");
					}
					trips.add(t);
				}
				double total = 0;
				List<String> pnrs = new ArrayList<>();
				for (Bookings.Ticket t : trips) {
					total += refund(rules, t);
					pnrs.add(t.pnr);
					t.status = Bookings.CANCELLED;
				}
				return confirmRow(1, "Ticket PNR " + String.join(", ", pnrs) + " has been cancelled successfully.",
						String.format("Rs. %.2f will be refunded to your account within 7 working days.", total));
			}
		});
	}

	private static String confirmRow(int status, String message, String refundStatus) {
		return "<ConfirmCancellationB2C><Status>" + status + "</Status><StatusMsg>" + message
				+ "</StatusMsg><RefundStatus>" + refundStatus + "</RefundStatus></ConfirmCancellationB2C>";
	}

	/** The journey date as yyyy-MM-dd, the form the app sends and reads. */
	private static String isoDate(Bookings.Ticket t) {
		return t.journeyDate.substring(6) + "-" + t.journeyDate.substring(3, 5) + "-" + t.journeyDate.substring(0, 2);
	}

	/** Hours from now until the bus leaves (negative once it has left). */
	private static double hoursLeft(Bookings.Ticket t) {
		try {
			return (new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(t.journeyDate + " " + t.departureTime).getTime()
					- System.currentTimeMillis()) / 3600000.0;
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The refund percent of the first rule whose hours the time left reaches. */
	private static int refundPercent(List<int[]> rules, Bookings.Ticket t) {
		double hours = hoursLeft(t);
		for (int[] rule : rules) {
			if (hours >= rule[0]) {
				return rule[1];
			}
		}
		return 0;
	}

	private static double refund(List<int[]> rules, Bookings.Ticket t) {
		return Math.round(t.fare * refundPercent(rules, t)) / 100.0;
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
