/*
 * Carries one order between the pay screens as a Parcelable. writeToParcel writes every instance
 * field in a fixed order, and the private Parcel constructor reads them back in the same order,
 * with the matching type for each. Adding, removing or reordering a field means changing both
 * lists together; otherwise every later value lands in the wrong field or is read with the wrong
 * type. The static fields are not parcelled and are shared by all orders in the process. toString
 * masks the token, sk and card password.
 */
package com.evmerel.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order of the pay screens, passed between them as the extra "orderInfo". Amounts are in
 * fen; card fields are text.
 */
public class OrderInfo implements Parcelable {

	/**
	 * When set, the pay screens log their requests and orders.
	 */
	public static boolean logOnOff = false;
	/**
	 * When set, the saved usage events are uploaded.
	 */
	public static boolean vcoineventpoint;
	/**
	 * Set when the current order is a recharge rather than a payment.
	 */
	public static boolean mIsRecharge;
	/**
	 * The customer service text given by the server, empty when none.
	 */
	public static String custService = "";

	/**
	 * Every instance field from here on is written to the parcel, so each value set on an order
	 * also reaches the next screen.
	 */
	private String transNo;
	private String signature;
	private String appId;
	private String packageN;
	private String userId;
	/**
	 * extuserId has a setter but no getter; in this class it is read only by writeToParcel and
	 * toString.
	 */
	private String extuserId;
	private String visitor;
	/**
	 * token and sk have no setters, so their values come only from createFromParcel; a new
	 * OrderInfo() holds null for both.
	 */
	private String token;
	private String sk;
	private String productName;
	private String productDes;
	/** Order amount in fen. */
	private long price;
	private String gameBlance;
	private String vip;
	private String party;
	private String roleId;
	private String roleName;
	private String serverName;
	private String extInfo;
	/**
	 * level and paymentType are the only int fields and are parcelled with writeInt and readInt;
	 * the amounts use long.
	 */
	private int level;
	private String useMode;
	private int paymentType;
	private String card_type;
	/**
	 * card_amount has a getter but no setter, unlike the other card fields, so it is set only from
	 * a parcel.
	 */
	private String card_amount;
	private String card_num;
	private String card_pwd;
	/**
	 * ticketCode through remainderBlance, and rechargeOrderAmount, have getters only, so a new
	 * OrderInfo() reports null text and 0 amounts for them until one is read from a parcel.
	 */
	private String ticketCode;
	/** Ticket (voucher) amount in fen. */
	private long ticketAmount;
	private String ticketHasChanged;
	/** Amount taken from the balance, in fen. */
	private long deductAmount;
	/** The user's balance after the payment, in fen. */
	private long blance;
	/** Amount still to be paid by a channel, in fen. */
	private long remainderBlance;
	private String rechargeOrderNumber;
	private String rechargeOrderAmount;
	/**
	 * result_code has a setter only; in this class it is read by writeToParcel and toString.
	 */
	private String result_code;

	/**
	 * The no-argument constructor leaves every field at its Java default: null text and zero
	 * numbers.
	 */
	public OrderInfo() {
	}

	/**
	 * Each read mirrors writeToParcel: price is the twelfth value and is read with readLong
	 * because it was written with writeLong.
	 */
	private OrderInfo(Parcel in) {
		transNo = in.readString();
		signature = in.readString();
		appId = in.readString();
		packageN = in.readString();
		userId = in.readString();
		extuserId = in.readString();
		visitor = in.readString();
		token = in.readString();
		sk = in.readString();
		productName = in.readString();
		productDes = in.readString();
		// Reading price with readString instead would shift every later field by one value.
		price = in.readLong();
		gameBlance = in.readString();
		vip = in.readString();
		party = in.readString();
		roleId = in.readString();
		roleName = in.readString();
		serverName = in.readString();
		extInfo = in.readString();
		// level sits between extInfo and useMode in both lists; moving it in only one list breaks
		// every field after it.
		level = in.readInt();
		useMode = in.readString();
		paymentType = in.readInt();
		card_type = in.readString();
		card_amount = in.readString();
		card_num = in.readString();
		card_pwd = in.readString();
		ticketCode = in.readString();
		ticketAmount = in.readLong();
		ticketHasChanged = in.readString();
		deductAmount = in.readLong();
		blance = in.readLong();
		remainderBlance = in.readLong();
		rechargeOrderNumber = in.readString();
		rechargeOrderAmount = in.readString();
		result_code = in.readString();
	}

	public String getTransNo() {
		return transNo;
	}

	public void setTransNo(String transNo) {
		this.transNo = transNo;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPackageN() {
		return packageN;
	}

	public void setPackageN(String packageN) {
		this.packageN = packageN;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setExtuserId(String extuserId) {
		this.extuserId = extuserId;
	}

	public String getVisitor() {
		return visitor;
	}

	public void setVisitor(String visitor) {
		this.visitor = visitor;
	}

	public String getToken() {
		return token;
	}

	public String getSk() {
		return sk;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductDes(String productDes) {
		this.productDes = productDes;
	}

	/**
	 * The amount is in fen as a long, such as 600 for 6.00 yuan, whereas the card cashier's
	 * OrderInfo keeps yuan as a double.
	 */
	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setGameBlance(String gameBlance) {
		this.gameBlance = gameBlance;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public void setParty(String party) {
		this.party = party;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setUseMode(String useMode) {
		this.useMode = useMode;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public String getCard_type() {
		return card_type;
	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public String getCard_amount() {
		return card_amount;
	}

	public String getCard_num() {
		return card_num;
	}

	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}

	public String getCard_pwd() {
		return card_pwd;
	}

	public void setCard_pwd(String card_pwd) {
		this.card_pwd = card_pwd;
	}

	public String getTicketCode() {
		return ticketCode;
	}

	public long getTicketAmount() {
		return ticketAmount;
	}

	public String getTicketHasChanged() {
		return ticketHasChanged;
	}

	public long getDeductAmount() {
		return deductAmount;
	}

	public long getBlance() {
		return blance;
	}

	public long getRemainderBlance() {
		return remainderBlance;
	}

	public String getRechargeOrderNumber() {
		return rechargeOrderNumber;
	}

	public void setRechargeOrderNumber(String rechargeOrderNumber) {
		this.rechargeOrderNumber = rechargeOrderNumber;
	}

	public String getRechargeOrderAmount() {
		return rechargeOrderAmount;
	}

	public void setResult_code(String result_code) {
		this.result_code = result_code;
	}

	@Override
	public int describeContents() {
		// 0, because the parcel carries only strings and numbers and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order of writes is the contract with the Parcel constructor; flags are not used.
		dest.writeString(transNo);
		dest.writeString(signature);
		dest.writeString(appId);
		dest.writeString(packageN);
		dest.writeString(userId);
		dest.writeString(extuserId);
		dest.writeString(visitor);
		dest.writeString(token);
		dest.writeString(sk);
		dest.writeString(productName);
		dest.writeString(productDes);
		dest.writeLong(price);
		dest.writeString(gameBlance);
		dest.writeString(vip);
		dest.writeString(party);
		dest.writeString(roleId);
		dest.writeString(roleName);
		dest.writeString(serverName);
		dest.writeString(extInfo);
		dest.writeInt(level);
		dest.writeString(useMode);
		dest.writeInt(paymentType);
		dest.writeString(card_type);
		dest.writeString(card_amount);
		dest.writeString(card_num);
		dest.writeString(card_pwd);
		dest.writeString(ticketCode);
		dest.writeLong(ticketAmount);
		dest.writeString(ticketHasChanged);
		dest.writeLong(deductAmount);
		dest.writeLong(blance);
		dest.writeLong(remainderBlance);
		dest.writeString(rechargeOrderNumber);
		dest.writeString(rechargeOrderAmount);
		dest.writeString(result_code);
	}

	/**
	 * Parcelable needs a public static field named CREATOR; the "orderInfo" extra is rebuilt
	 * through it.
	 */
	public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {

		@Override
		public OrderInfo createFromParcel(Parcel in) {
			return new OrderInfo(in);
		}

		@Override
		public OrderInfo[] newArray(int size) {
			// newArray only sizes the array, and every slot starts as null.
			return new OrderInfo[size];
		}
	};

	/**
	 * The card password, the token and the key are shown masked.
	 */
	@Override
	public String toString() {
		// A masked field still shows whether it is set: null prints as "null" and any value as
		// "***".
		return "OrderInfo[transNo=" + transNo
				+ ",signature=" + signature
				+ ",appId=" + appId
				+ ",packageN=" + packageN
				+ ",userId=" + userId
				+ ",extuserId=" + extuserId
				+ ",visitor=" + visitor
				+ ",token=" + (token == null ? null : "***")
				+ ",sk=" + (sk == null ? null : "***")
				+ ",productName=" + productName
				+ ",productDes=" + productDes
				+ ",price=" + price
				+ ",gameBlance=" + gameBlance
				+ ",vip=" + vip
				+ ",party=" + party
				+ ",roleId=" + roleId
				+ ",roleName=" + roleName
				+ ",serverName=" + serverName
				+ ",extInfo=" + extInfo
				+ ",level=" + level
				+ ",useMode=" + useMode
				+ ",paymentType=" + paymentType
				+ ",card_type=" + card_type
				+ ",card_amount=" + card_amount
				+ ",card_num=" + card_num
				+ ",card_pwd=" + (card_pwd == null ? null : "***")
				+ ",ticketCode=" + ticketCode
				+ ",ticketAmount=" + ticketAmount
				+ ",ticketHasChanged=" + ticketHasChanged
				+ ",deductAmount=" + deductAmount
				+ ",blance=" + blance
				+ ",remainderBlance=" + remainderBlance
				+ ",rechargeOrderNumber=" + rechargeOrderNumber
				+ ",rechargeOrderAmount=" + rechargeOrderAmount
				+ ",result_code=" + result_code + "]";
	}
}
