// Stand-in for Google Play services plus: the signed-in user's profile (id, name, gender).
package com.google.android.gms.plus.model.people;

public class Person {

	public static final class Gender {
		public static final int MALE = 0;
		public static final int FEMALE = 1;
		public static final int OTHER = 2;

		private Gender() {
		}
	}

	public static class Name {
		private final String givenName;
		private final String familyName;

		public Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	private final String id;
	private final Name name;
	private final int gender;

	/**
	 * Built directly by this stub's constructor; in Play services, Person is an interface whose
	 * instances come from the Plus API.
	 */
	public Person(String id, Name name, int gender) {
		this.id = id;
		this.name = name;
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public Name getName() {
		return name;
	}

	public int getGender() {
		return gender;
	}
}
