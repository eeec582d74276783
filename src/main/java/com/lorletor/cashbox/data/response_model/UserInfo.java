/*
 * Gson wrapper for the user object of a response, whose nested User builds a display name from its
 * first and last names.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
	@SerializedName("user")
	public User user;

	public static final class User {
		@SerializedName("id")
		public String id;
		@SerializedName("first_name")
		public String firstName;
		@SerializedName("last_name")
		public String lastName;
		@SerializedName("email")
		public String email;
		@SerializedName("phone")
		public String phone;

		/**
		 * Null or empty parts are skipped; a first name "Ann" alone gives "Ann ", which trim turns
		 * into "Ann", and no names give "".
		 */
		public String getFullName() {
			StringBuilder fullNameBuilder = new StringBuilder();

			if (this.firstName != null && !this.firstName.isEmpty()) {
				fullNameBuilder.append(this.firstName).append(" ");
			}

			if (this.lastName != null && !this.lastName.isEmpty()) {
				fullNameBuilder.append(this.lastName);
			}

			return fullNameBuilder.toString().trim();
		}

	}
}
