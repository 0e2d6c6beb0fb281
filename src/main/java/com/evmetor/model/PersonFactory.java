/*
 * Converts author lists between Person objects and one flat string, the form read from the authors
 * column and written into DocumentX parcels. Each person is written as the last name, ",_," and
 * the first name, and persons are joined with ",,_,,"; for example, "A,_,B,,_,,C,_,D" splits into
 * "A,_,B" and "C,_,D".
 */
package com.evmetor.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.evmetor.sdk.model.Person;
import com.newrelic.agent.android.NewRelic;

import java.util.LinkedList;
import java.util.List;

public class PersonFactory {
	public static void appendPerson(StringBuilder sb, Person p) {
		// Null or empty names are written as empty strings, so parsing gives back "" rather than
		// null.
		sb.append(TextUtils.isEmpty(p.lastName) ? "" : p.lastName);
		sb.append(",_,");
		sb.append(!TextUtils.isEmpty(p.firstName) ? p.firstName : "");
	}

	public static List<Person> createPersons(Cursor c) {
		return createPersons(c, Integer.MAX_VALUE);
	}

	/**
	 * numberOfAuthors caps how many persons are parsed; the one-argument forms pass
	 * Integer.MAX_VALUE, which sets no cap.
	 */
	public static List<Person> createPersons(Cursor c, int numberOfAuthors) {
		String authorsStr = c.getString(c.getColumnIndex("authors"));
		return parsePersonsListString(authorsStr, numberOfAuthors);
	}

	public static List<Person> parsePersonsListString(String authorsStr) {
		return parsePersonsListString(authorsStr, Integer.MAX_VALUE);
	}

	public static List<Person> parsePersonsListString(String authorsStr, int numberOfAuthors) {

		List<Person> persons = new LinkedList<Person>();

		// Null or empty input gives an empty list.
		if(!TextUtils.isEmpty(authorsStr)) {
			String[] split = authorsStr.split(",,_,,");

			for(int i = 0; i < split.length && i < numberOfAuthors; i++) {
				persons.add(parsePersonString(split[i]));
			}
		}

		return persons;
	}

	public static Person parsePersonString(String str) {

		try {
			// Split on first instance of ",_,"
			int i = str.indexOf(",_,");
			// Without the separator, indexOf returns -1 and substring throws, which lands in the
			// catch block.
			String lastName = str.substring(0, i);
			String firstName = str.substring(i + 3, str.length());

			return new Person(firstName, lastName);
		} catch (StringIndexOutOfBoundsException e) {
			// The failure is reported to New Relic and an empty Person is returned, so one bad
			// entry does not drop the rest of the list.
			String message = "Could not parse person: " + str;
			NewRelic.recordHandledException(new IllegalArgumentException(message, e));
			return new Person("", "");
		}
	}

	public static String formatPerson(Person p) {
		StringBuilder sb = new StringBuilder();
		appendPerson(sb, p);
		return sb.toString();
	}

	public static String formatPersonList(List<Person> people) {
		StringBuilder sb = new StringBuilder();

		for (Person p : people) {
			if (sb.length() > 0) {
				sb.append(",,_,,");
			}

			appendPerson(sb, p);
		}

		return sb.toString();
	}
}
