/*
 * Part of the backend stand-in (stubs/, test side only; not the bus company's backend).
 * Sign-up: RegistrationApp records the user and sends a verification code (here only logged, as an
 * SMS gateway would send it); GetVerifyVerificationCode accepts only the code sent to that mobile.
 * GetMyBooking lists a mobile's tickets from Bookings; SendFeedback keeps the feedback in memory.
 */
package backend;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountService {
	/** Reset on every start: users (name|email) and the last code sent, by mobile; feedback lines. */
	static Map<String, String> users, codes;
	static List<String> feedback;

	public static void register(BackendServer s) {
		users = new ConcurrentHashMap<>();
		codes = new ConcurrentHashMap<>();
		feedback = new CopyOnWriteArrayList<>();
		Random random = new Random();
		s.handle("RegistrationApp", p -> {
			String code = String.format("%06d", random.nextInt(1000000));
			users.put(p.get("MobileNo"), p.get("Name") + "|" + p.get("Email"));
			codes.put(p.get("MobileNo"), code);
			System.out.println("SMS to " + p.get("MobileNo") + ": your verification code is " + code);
			return "<Registration><StrMsg>Verification code sent</StrMsg></Registration>";
		});
		s.handle("GetVerifyVerificationCode", p -> "<Verification><StrMsg>"
				+ (p.get("VerificationCode").equals(codes.get(p.get("MobileNo"))) ? "Register Successfully"
						: "Invalid verification code")
				+ "</StrMsg></Verification>");
		s.handle("GetMyBooking", p -> {
			StringBuilder rows = new StringBuilder();
			for (Bookings.Ticket t : Bookings.of(s).byMobile(p.get("MobileNo"))) {
				// The app reads PNRNo and PNRAmount as whole numbers.
				rows.append("<Verification><OrderID>").append(t.orderId).append("</OrderID><PNRNo>")
						.append(t.pnr).append("</PNRNo><OrderStatus>").append(t.status)
						.append("</OrderStatus><CustName>").append(t.name).append("</CustName><CustEmail>")
						.append(t.email).append("</CustEmail><PNRAmount>").append(Math.round(t.fare))
						.append("</PNRAmount><SubRoute>").append(t.fromCityName).append(" - ").append(t.toCityName)
						.append("</SubRoute><SeatList>").append(t.seats).append("</SeatList><JourneyDate>")
						.append(t.journeyDate).append("</JourneyDate><CityTime>").append(t.departureTime)
						.append("</CityTime><PickupTime>").append(t.pickupTime).append("</PickupTime><PickupName>")
						.append(t.pickupName).append("</PickupName></Verification>");
			}
			return rows.toString();
		});
		s.handle("SendFeedback", p -> {
			feedback.add(p.get("Name") + "|" + p.get("MobileNo") + "|" + p.get("Email") + "|" + p.get("Message"));
			return "<Feedback><StrMsg>Thank you for your feedback</StrMsg></Feedback>";
		});
	}

	/** The code last sent to mobile, as the user would read it in the SMS. */
	public static String codeSentTo(String mobile) {
		return codes.get(mobile);
	}

	/** Feedback received since the start, one "name|mobile|email|message" line each. */
	public static List<String> feedback() {
		return feedback;
	}
}
