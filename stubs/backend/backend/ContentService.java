/*
 * Stand-in for the bus company's content calls (part of the backend stand-in, see BackendServer):
 * terms and conditions, gallery banners (their placeholder images are served here too) and the
 * office addresses, from the seed files data/terms.html, data/banners and data/offices. It is not
 * the real service.
 */
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ContentService {
	public static void register(BackendServer s) {
		final String terms = String.join("\n", BackendServer.dataLines("terms.html"));
		s.handle("GetCancellationPolicyAndTermsAndConditions_B2C", p -> "<CancellationPolicyAndTermsAndConditions>"
				+ "<TermsAndConditions><![CDATA[" + terms + "]]></TermsAndConditions></CancellationPolicyAndTermsAndConditions>");

		final DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
		final List<String[]> banners = new ArrayList<>();
		for (String line : BackendServer.dataLines("banners")) {
			String[] b = line.split("\\|");
			banners.add(b);
			if (b[2].startsWith("/")) {
				try {
					s.file(b[2], Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data"),
							b[2].substring(b[2].lastIndexOf('/') + 1))), "image/png");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		s.handle("FetchImageSplashScreenURL", p -> {
			LocalDate date = LocalDate.parse(p.get("Date"), day);
			StringBuilder rows = new StringBuilder();
			for (String[] b : banners) {
				LocalDate start = LocalDate.parse(b[3], day);
				LocalDate end = LocalDate.parse(b[4], day);
				if (!date.isBefore(start) && !date.isAfter(end)) {
					rows.append("<dtImages><ID>").append(b[0]).append("</ID><Type>").append(b[1])
							.append("</Type><Message>").append(b[2].startsWith("/") ? s.pageUrl(b[2]) : b[2])
							.append("</Message><StartDate>").append(start).append("T00:00:00+0000</StartDate><EndDate>")
							.append(end).append("T23:59:59+0000</EndDate><Duration>").append(b[5])
							.append("</Duration></dtImages>");
				}
			}
			return rows.toString();
		});

		final StringBuilder offices = new StringBuilder();
		for (String line : BackendServer.dataLines("offices")) {
			String[] o = line.split("\\|");
			offices.append("<GetContactDetails><ID>").append(o[0]).append("</ID><CityName>").append(o[1])
					.append("</CityName><CityAreaName>").append(o[2]).append("</CityAreaName><Address>").append(o[3])
					.append("</Address><StateName>").append(o[4]).append("</StateName><ContactNumber>").append(o[5])
					.append("</ContactNumber><EmailID>").append(o[6]).append("</EmailID><IsHoOffice>").append(o[7])
					.append("</IsHoOffice><IsActive>").append(o[8]).append("</IsActive><OrderBy>").append(o[9])
					.append("</OrderBy></GetContactDetails>");
		}
		s.handle("GetContactDetails", p -> offices.toString());
	}
}
