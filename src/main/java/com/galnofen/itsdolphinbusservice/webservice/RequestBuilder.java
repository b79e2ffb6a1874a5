/*
 * Produces SOAP 1.1 request bodies as strings. Each public method names one web-service operation
 * and passes alternating element names and values to envelope(). envelope() writes these in the
 * given order as child elements of the operation element. Numbers use Java's default string
 * conversion, so an int 5 becomes 5 and a double 12.5 becomes 12.5. The class holds no state, so
 * one instance can build any number of requests; element order follows the argument lists exactly,
 * so a new field must be added as a name/value pair in the right position.
 */
package com.galnofen.itsdolphinbusservice.webservice;

/**
 * Builds the SOAP request text for each service call. Values are put in as given, unescaped.
 */
public class RequestBuilder {

	/** Wraps name/value pairs as the child elements of the SOAP call method. */
	private String envelope(String method, Object... params) {
		// One buffer receives, in order, the XML declaration, the SOAP envelope and body, and then
		// the opening operation tag.
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><")
				.append(method).append(" xmlns=\"http://tempuri.org/\">");
		// Steps through params two at a time: the even index is the element name and the next
		// index is its value. With no params the operation element is empty. An odd count makes
		// the last name read past the end and throws ArrayIndexOutOfBoundsException. For example
		// ("GetMyBooking", "MobileNo", "123") gives <MobileNo>123</MobileNo> inside the
		// GetMyBooking element.
		for (int i = 0; i < params.length; i += 2) {
			// append(Object) goes through String.valueOf, so ints and doubles become their decimal
			// text and a null value becomes the four letters null.
			body.append('<').append(params[i]).append('>').append(params[i + 1])
					.append("</").append(params[i]).append('>');
		}
		// Closes the operation, the body and the envelope in the reverse of the order they were
		// opened.
		body.append("</").append(method).append("></soap:Body></soap:Envelope>");
		return body.toString();
	}

	/**
	 * Sends company id, version name and version code as CheckVersionInfo fields, in that order,
	 * with the ints written as plain digits.
	 */
	public String buildVersionRequest(int companyId, String versionName, int versionCode) {
		return envelope("CheckVersionInfo", "CompanyId", companyId, "VersionName", versionName,
				"VersionCode", versionCode);
	}

	/**
	 * No fields are given, so the GetSources_B2C element is written empty.
	 */
	public String getSourcesRequest() {
		return envelope("GetSources_B2C");
	}

	/**
	 * The city ids go in as integers, and the date text is passed through with no formatting or
	 * validation.
	 */
	public String getAvailableRoutesRequest(int fromCityId, int toCityId, String journeyDate) {
		return envelope("GetAvailableRoutes_STax", "FromCityId", fromCityId, "ToCityId", toCityId,
				"JourneyDate", journeyDate);
	}

	/**
	 * The route id arrives as text and is written verbatim.
	 */
	public String buildSeatArrangementRequest(String routeId) {
		return envelope("GetSeatArrangementDetails_STax_UBLB", "RouteId", routeId);
	}

	/**
	 * Carries the same single RouteId field as the seat arrangement request, but for a different
	 * operation.
	 */
	public String buildBoardingPointRequest(String routeId) {
		return envelope("GetBoardingPointDetails", "RouteId", routeId);
	}

	/**
	 * Both bus ids are always sent, even on a one-way trip; a null return bus id is written as the
	 * text null.
	 */
	public String buildDefaultCouponRequest(int tripCount, String onwardBusId, String returnBusId,
			String email, String mobileNo) {
		return envelope("GetDefaultDiscountCouponCode", "TripCount", tripCount,
				"OnwardBusId", onwardBusId, "ReturnBusId", returnBusId, "Email", email,
				"MobileNo", mobileNo);
	}

	/**
	 * The twenty-three values become twenty-three child elements in parameter order. Doubles use
	 * Double.toString, so 250 appears as 250.0 and amounts of ten million or more appear in
	 * exponent form, such as 1.0E7.
	 */
	public String buildDiscountCouponsRequest(String couponCode, double onwardFare, double onwardTax,
			double returnFare, double returnTax, int companyId, String email, String mobileNo,
			String contactNo, String onwardBoardingPoint, String returnBoardingPoint,
			String onwardDropPoint, String returnDropPoint, double onwardAmount, double returnAmount,
			int onwardPassengerCount, int returnPassengerCount, int tripType, String deviceId,
			String onwardBusId, String returnBusId, int onwardCategoryId, int returnCategoryId) {
		return envelope("GetDiscountCouponsB2CAPP", "CouponCode", couponCode,
				"OnwardFare", onwardFare, "OnwardTax", onwardTax, "ReturnFare", returnFare,
				"ReturnTax", returnTax, "CompanyId", companyId, "Email", email, "MobileNo", mobileNo,
				"ContactNo", contactNo, "OnwardBoardingPoint", onwardBoardingPoint,
				"ReturnBoardingPoint", returnBoardingPoint, "OnwardDropPoint", onwardDropPoint,
				"ReturnDropPoint", returnDropPoint, "OnwardAmount", onwardAmount,
				"ReturnAmount", returnAmount, "OnwardPassengerCount", onwardPassengerCount,
				"ReturnPassengerCount", returnPassengerCount, "TripType", tripType,
				"DeviceId", deviceId, "OnwardBusId", onwardBusId, "ReturnBusId", returnBusId,
				"OnwardCategoryId", onwardCategoryId, "ReturnCategoryId", returnCategoryId);
	}

	/**
	 * The block seat details are a preformatted string placed verbatim between the
	 * BlockSeatDetails tags.
	 */
	public String buildBlockSeatRequest(String busId, String blockSeatDetails) {
		return envelope("BlockSeat", "BusId", busId, "BlockSeatDetails", blockSeatDetails);
	}

	/** Insert_Order for a one-way booking. */
	public String buildOneWayOrderRequest(int couponId, String couponCode, double totalDiscount,
			String journeyCategory, String paymentType, double totalPayable, double discountAmount,
			int bookingChannel, String passengerName, String email, String contactNo, String mobileNo,
			int partnerId, String partnerCode, int onwardCompanyId, int onwardFromCityId,
			String onwardFromCityName, int onwardToCityId, String onwardToCityName, String onwardRouteId,
			int onwardRouteTimeId, int onwardOperatorId, String onwardOperatorName,
			String onwardServiceName, String onwardBusId, String onwardDepartureTime,
			String onwardJourneyDate, int onwardDropPointId, String onwardDropPointName,
			String onwardRouteTitle, int onwardPickupId, String onwardPickupName, String onwardSeatList,
			String onwardBlockSeatDetails, String onwardPassengerDetails, String onwardSeatGenders,
			int onwardBusTypeId, String onwardBusTypeName, double onwardPayable, int onwardTotalSeats,
			int onwardSeaterCount, int onwardSleeperCount, int onwardSemiSleeperCount,
			double onwardFareWithoutTax, double onwardTaxAmount, double onwardRoundUpAmount,
			String onwardBookingDate, double onwardTotalAmount, double onwardDiscount,
			String onwardOrderDescription, double onwardBaseFare, double onwardServiceTax, String deviceId,
			int deviceType, String onwardFareSummary, String returnFareSummary, double onwardActualFare,
			String onwardBoardingPoint, String onwardBaseFareList, String onwardServiceTaxList,
			String onwardRoundUpList, double onwardStaxWithoutRoundUp, double onwardRoundUp,
			String onwardSeatString, int onwardCategoryId) {
		// Writes the shared order header (coupon, totals, contact, partner), then the onward leg,
		// then the device and fare-summary fields, then the onward extras. ReturnFareSummary is
		// included even here, so a one-way order still carries that element. Swapping two
		// arguments of the same type still compiles but sends each value under the other's name,
		// so the call site must match this order.
		return envelope("Insert_Order", "CouponId", couponId, "CouponCode", couponCode,
				"TotalDiscount", totalDiscount, "JourneyCategory", journeyCategory, "PaymentType", paymentType,
				"TotalPayable", totalPayable, "DiscountAmount", discountAmount,
				"BookingChannel", bookingChannel, "PassengerName", passengerName, "Email", email,
				"ContactNo", contactNo, "MobileNo", mobileNo, "PartnerId", partnerId,
				"PartnerCode", partnerCode, "OnwardCompanyId", onwardCompanyId,
				"OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
				"OnwardToCityId", onwardToCityId, "OnwardToCityName", onwardToCityName,
				"OnwardRouteId", onwardRouteId, "OnwardRouteTimeId", onwardRouteTimeId,
				"OnwardOperatorId", onwardOperatorId, "OnwardOperatorName", onwardOperatorName,
				"OnwardServiceName", onwardServiceName, "OnwardBusId", onwardBusId,
				"OnwardDepartureTime", onwardDepartureTime, "OnwardJourneyDate", onwardJourneyDate,
				"OnwardDropPointId", onwardDropPointId, "OnwardDropPointName", onwardDropPointName,
				"OnwardRouteTitle", onwardRouteTitle, "OnwardPickupId", onwardPickupId,
				"OnwardPickupName", onwardPickupName, "OnwardSeatList", onwardSeatList,
				"OnwardBlockSeatDetails", onwardBlockSeatDetails,
				"OnwardPassengerDetails", onwardPassengerDetails, "OnwardSeatGenders", onwardSeatGenders,
				"OnwardBusTypeId", onwardBusTypeId, "OnwardBusTypeName", onwardBusTypeName,
				"OnwardPayable", onwardPayable, "OnwardTotalSeats", onwardTotalSeats,
				"OnwardSeaterCount", onwardSeaterCount, "OnwardSleeperCount", onwardSleeperCount,
				"OnwardSemiSleeperCount", onwardSemiSleeperCount, "OnwardFareWithoutTax", onwardFareWithoutTax,
				"OnwardTaxAmount", onwardTaxAmount, "OnwardRoundUpAmount", onwardRoundUpAmount,
				"OnwardBookingDate", onwardBookingDate, "OnwardTotalAmount", onwardTotalAmount,
				"OnwardDiscount", onwardDiscount, "OnwardOrderDescription", onwardOrderDescription,
				"OnwardBaseFare", onwardBaseFare, "OnwardServiceTax", onwardServiceTax, "DeviceId", deviceId,
				"DeviceType", deviceType, "OnwardFareSummary", onwardFareSummary,
				"ReturnFareSummary", returnFareSummary, "OnwardActualFare", onwardActualFare,
				"OnwardBoardingPoint", onwardBoardingPoint, "OnwardBaseFareList", onwardBaseFareList,
				"OnwardServiceTaxList", onwardServiceTaxList, "OnwardRoundUpList", onwardRoundUpList,
				"OnwardStaxWithoutRoundUp", onwardStaxWithoutRoundUp, "OnwardRoundUp", onwardRoundUp,
				"OnwardSeatString", onwardSeatString, "OnwardCategoryId", onwardCategoryId);
	}

	/** Insert_Order for a round trip: the onward leg, then the return leg. */
	public String buildReturnOrderRequest(int couponId, String couponCode, double totalDiscount,
			String journeyCategory, String paymentType, double totalPayable, double discountAmount,
			int bookingChannel, String passengerName, String email, String contactNo, String mobileNo,
			int partnerId, String partnerCode, int onwardCompanyId, int onwardFromCityId,
			String onwardFromCityName, int onwardToCityId, String onwardToCityName, String onwardRouteId,
			int onwardRouteTimeId, int onwardOperatorId, String onwardOperatorName,
			String onwardServiceName, String onwardBusId, String onwardDepartureTime,
			String onwardJourneyDate, int onwardDropPointId, String onwardDropPointName,
			String onwardRouteTitle, int onwardPickupId, String onwardPickupName, String onwardSeatList,
			String onwardBlockSeatDetails, String onwardPassengerDetails, String onwardSeatGenders,
			int onwardBusTypeId, String onwardBusTypeName, double onwardPayable, int onwardTotalSeats,
			int onwardSeaterCount, int onwardSleeperCount, int onwardSemiSleeperCount,
			double onwardFareWithoutTax, double onwardTaxAmount, double onwardRoundUpAmount,
			String onwardBookingDate, double onwardTotalAmount, double onwardDiscount,
			String onwardOrderDescription, double onwardBaseFare, double onwardServiceTax,
			int returnCompanyId, int returnFromCityId, String returnFromCityName, int returnToCityId,
			String returnToCityName, String returnRouteId, int returnRouteTimeId, int returnOperatorId,
			String returnOperatorName, String returnServiceName, String returnBusId,
			String returnDepartureTime, String returnJourneyDate, int returnDropPointId,
			String returnDropPointName, String returnRouteTitle, int returnPickupId,
			String returnPickupName, String returnSeatList, String returnBlockSeatDetails,
			String returnPassengerDetails, String returnSeatGenders, int returnBusTypeId,
			String returnBusTypeName, double returnPayable, int returnTotalSeats, int returnSeaterCount,
			int returnSleeperCount, int returnSemiSleeperCount, double returnFareWithoutTax,
			double returnTaxAmount, double returnRoundUpAmount, String returnBookingDate,
			double returnTotalAmount, double returnDiscount, String returnOrderDescription,
			double returnBaseFare, double returnServiceTax, String deviceId, int deviceType,
			String onwardFareSummary, String returnFareSummary, double onwardActualFare,
			String onwardBoardingPoint, String onwardBaseFareList, String onwardServiceTaxList,
			String onwardRoundUpList, double onwardStaxWithoutRoundUp, double onwardRoundUp,
			String onwardSeatString, double returnActualFare, String returnBoardingPoint,
			String returnBaseFareList, String returnServiceTaxList, String returnRoundUpList,
			double returnStaxWithoutRoundUp, double returnRoundUp, String returnSeatString,
			int onwardCategoryId, int returnCategoryId) {
		// Repeats the header and onward block of the one-way order, then adds the full return
		// block. After that come the device and summary fields, then the onward and return extras,
		// and finally both category ids. The operation is still Insert_Order, so the two builders
		// differ only in which child elements they include.
		return envelope("Insert_Order", "CouponId", couponId, "CouponCode", couponCode,
				"TotalDiscount", totalDiscount, "JourneyCategory", journeyCategory, "PaymentType", paymentType,
				"TotalPayable", totalPayable, "DiscountAmount", discountAmount,
				"BookingChannel", bookingChannel, "PassengerName", passengerName, "Email", email,
				"ContactNo", contactNo, "MobileNo", mobileNo, "PartnerId", partnerId,
				"PartnerCode", partnerCode, "OnwardCompanyId", onwardCompanyId,
				"OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
				"OnwardToCityId", onwardToCityId, "OnwardToCityName", onwardToCityName,
				"OnwardRouteId", onwardRouteId, "OnwardRouteTimeId", onwardRouteTimeId,
				"OnwardOperatorId", onwardOperatorId, "OnwardOperatorName", onwardOperatorName,
				"OnwardServiceName", onwardServiceName, "OnwardBusId", onwardBusId,
				"OnwardDepartureTime", onwardDepartureTime, "OnwardJourneyDate", onwardJourneyDate,
				"OnwardDropPointId", onwardDropPointId, "OnwardDropPointName", onwardDropPointName,
				"OnwardRouteTitle", onwardRouteTitle, "OnwardPickupId", onwardPickupId,
				"OnwardPickupName", onwardPickupName, "OnwardSeatList", onwardSeatList,
				"OnwardBlockSeatDetails", onwardBlockSeatDetails,
				"OnwardPassengerDetails", onwardPassengerDetails, "OnwardSeatGenders", onwardSeatGenders,
				"OnwardBusTypeId", onwardBusTypeId, "OnwardBusTypeName", onwardBusTypeName,
				"OnwardPayable", onwardPayable, "OnwardTotalSeats", onwardTotalSeats,
				"OnwardSeaterCount", onwardSeaterCount, "OnwardSleeperCount", onwardSleeperCount,
				"OnwardSemiSleeperCount", onwardSemiSleeperCount, "OnwardFareWithoutTax", onwardFareWithoutTax,
				"OnwardTaxAmount", onwardTaxAmount, "OnwardRoundUpAmount", onwardRoundUpAmount,
				"OnwardBookingDate", onwardBookingDate, "OnwardTotalAmount", onwardTotalAmount,
				"OnwardDiscount", onwardDiscount, "OnwardOrderDescription", onwardOrderDescription,
				"OnwardBaseFare", onwardBaseFare, "OnwardServiceTax", onwardServiceTax,
				"ReturnCompanyId", returnCompanyId, "ReturnFromCityId", returnFromCityId,
				"ReturnFromCityName", returnFromCityName, "ReturnToCityId", returnToCityId,
				"ReturnToCityName", returnToCityName, "ReturnRouteId", returnRouteId,
				"ReturnRouteTimeId", returnRouteTimeId, "ReturnOperatorId", returnOperatorId,
				"ReturnOperatorName", returnOperatorName, "ReturnServiceName", returnServiceName,
				"ReturnBusId", returnBusId, "ReturnDepartureTime", returnDepartureTime,
				"ReturnJourneyDate", returnJourneyDate, "ReturnDropPointId", returnDropPointId,
				"ReturnDropPointName", returnDropPointName, "ReturnRouteTitle", returnRouteTitle,
				"ReturnPickupId", returnPickupId, "ReturnPickupName", returnPickupName,
				"ReturnSeatList", returnSeatList, "ReturnBlockSeatDetails", returnBlockSeatDetails,
				"ReturnPassengerDetails", returnPassengerDetails, "ReturnSeatGenders", returnSeatGenders,
				"ReturnBusTypeId", returnBusTypeId, "ReturnBusTypeName", returnBusTypeName,
				"ReturnPayable", returnPayable, "ReturnTotalSeats", returnTotalSeats,
				"ReturnSeaterCount", returnSeaterCount, "ReturnSleeperCount", returnSleeperCount,
				"ReturnSemiSleeperCount", returnSemiSleeperCount, "ReturnFareWithoutTax", returnFareWithoutTax,
				"ReturnTaxAmount", returnTaxAmount, "ReturnRoundUpAmount", returnRoundUpAmount,
				"ReturnBookingDate", returnBookingDate, "ReturnTotalAmount", returnTotalAmount,
				"ReturnDiscount", returnDiscount, "ReturnOrderDescription", returnOrderDescription,
				"ReturnBaseFare", returnBaseFare, "ReturnServiceTax", returnServiceTax, "DeviceId", deviceId,
				"DeviceType", deviceType, "OnwardFareSummary", onwardFareSummary,
				"ReturnFareSummary", returnFareSummary, "OnwardActualFare", onwardActualFare,
				"OnwardBoardingPoint", onwardBoardingPoint, "OnwardBaseFareList", onwardBaseFareList,
				"OnwardServiceTaxList", onwardServiceTaxList, "OnwardRoundUpList", onwardRoundUpList,
				"OnwardStaxWithoutRoundUp", onwardStaxWithoutRoundUp, "OnwardRoundUp", onwardRoundUp,
				"OnwardSeatString", onwardSeatString, "ReturnActualFare", returnActualFare,
				"ReturnBoardingPoint", returnBoardingPoint, "ReturnBaseFareList", returnBaseFareList,
				"ReturnServiceTaxList", returnServiceTaxList, "ReturnRoundUpList", returnRoundUpList,
				"ReturnStaxWithoutRoundUp", returnStaxWithoutRoundUp, "ReturnRoundUp", returnRoundUp,
				"ReturnSeatString", returnSeatString, "OnwardCategoryId", onwardCategoryId,
				"ReturnCategoryId", returnCategoryId);
	}

	/**
	 * The mobile number is the only lookup key; an empty string, which SessionManager.getToken
	 * returns when nobody is logged in, gives an empty MobileNo element.
	 */
	public String buildBookingRequest(String mobileNo) {
		return envelope("GetMyBooking", "MobileNo", mobileNo);
	}

	/**
	 * PNR, date and email are text and the two city ids are integers; all five are sent in this
	 * order.
	 */
	public String cancellationDetailsRequest(String pnrNo, String journeyDate, String email,
			int fromCityId, int toCityId) {
		return envelope("TicketCancellationDetails_B2C", "PnrNo", pnrNo, "JourneyDate", journeyDate,
				"Email", email, "FromCityId", fromCityId, "ToCityId", toCityId);
	}

	/**
	 * Takes no input, so GetCancellationPolicy_B2C is written as an empty element.
	 */
	public String cancellationPolicyRequest() {
		return envelope("GetCancellationPolicy_B2C");
	}

	/**
	 * Every value, the refund amount included, is already text here, so the caller sets its number
	 * format; the checksum is copied in as given.
	 */
	public String confirmCancellationRequest(String pnrNo, String orderId, String orderDetailId,
			String refundAmount, String checksum) {
		return envelope("TicketConfirmCancellation_B2C", "PnrNo", pnrNo, "OrderId", orderId,
				"OrderDetailId", orderDetailId, "RefundAmount", refundAmount, "Checksum", checksum);
	}

	/**
	 * Written as an empty element, like the other requests that take no parameters.
	 */
	public String buildTermsRequest() {
		return envelope("GetCancellationPolicyAndTermsAndConditions_B2C");
	}

	/**
	 * The date text is the only field and is not reformatted.
	 */
	public String buildImageRequest(String date) {
		return envelope("FetchImageSplashScreenURL", "Date", date);
	}

	/**
	 * Despite the general name, this builds only the parameterless GetContactDetails request.
	 */
	public String buildRequest() {
		return envelope("GetContactDetails");
	}

	/**
	 * All six values, the password included, are inserted as plain text in the order name, email,
	 * mobile, birth date, password, IP address.
	 */
	public String buildRegistrationRequest(String name, String email, String mobileNo,
			String birthDate, String password, String ipAddress) {
		return envelope("RegistrationApp", "Name", name, "Email", email, "MobileNo", mobileNo,
				"BirthDate", birthDate, "Password", password, "IpAddress", ipAddress);
	}

	/**
	 * Sends the code first and then the mobile number, each written verbatim.
	 */
	public String buildVerificationRequest(String verificationCode, String mobileNo) {
		return envelope("GetVerifyVerificationCode", "VerificationCode", verificationCode,
				"MobileNo", mobileNo);
	}

	/**
	 * The free-text message is inserted unchanged, so its characters become part of the XML body
	 * exactly as typed.
	 */
	public String buildFeedbackRequest(String name, String mobileNo, String email, String message) {
		return envelope("SendFeedback", "Name", name, "MobileNo", mobileNo, "Email", email,
				"Message", message);
	}
}
