/*
 * Static unit conversions for distance, speed, temperature, mass and time, each a single
 * multiplication or division by a fixed factor.
 */
package com.welnetra.mobile.util;

public class Conversions {

    /**
     * Speed reuses the distance factor because the per-hour part cancels.
     */
    public static double kphToMph(double kph) {
        return kilometersToMiles(kph);
    }

    public static double mphToKph(double mph) {
        return milesToKilometers(mph);
    }

    public static double feetToMeters(double feet) {
        return feet / 3.2808399;
    }

    public static double metersToFeet(double meters) {
        return meters * 3.2808399;
    }

    public static double knotsToMilesPerHour(double knots) {
        return knots * 1.15077945;
    }

    public static double milesPerHourToKnots(double milesPerHour) {
        return milesPerHour / 1.15077945;
    }

    public static double milesToFeet(double miles) {
        return miles * 5280;
    }

    public static double feetToMiles(double feet) {
        return feet / 5280;
    }

    public static double milesToKilometers(double miles) {
        return miles / 0.621371192237;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers * 0.621371192237;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) / 1.8;
    }

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 1.8 + 32;
    }

    /**
     * Both int conversions truncate toward zero: 100 cm gives 39.37, returned as 39, and 1000 g
     * gives 2.2, returned as 2.
     */
    public static int centimetersToInches(int centimeters) {
        return (int) (centimeters * 0.393701);
    }

    public static int gramsToPounds(int grams) {
        return (int) (grams * 0.00220462);
    }

    public static long hoursToMilliseconds(double hours) {
        return (long) (hours * (60 * 60 * 1000));
    }

    public static long minutesToMilliseconds(double minutes) {
        return (long) (minutes * (60 * 1000));
    }

    /**
     * Because days is long, the product is computed in long, and 5 days gives 432000000 without
     * int overflow.
     */
    public static long daysToMilliseconds(long days) {
        return days * 24 * 60 * 60 * 1000;
    }

    public static long secondsToMilliseconds(double seconds) {
        return (long) (seconds * 1000);
    }

    public static double millisecondsToDoubleSeconds(long milliseconds) {
        return (milliseconds / 1000.0);
    }

    /**
     * Integer division drops the remainder: 90000 ms gives 90 seconds, 1 minute and 0 hours.
     */
    public static long millisecondsToSeconds(long milliseconds) {
        return (milliseconds / 1000);
    }

    public static long millisecondsToMinutes(long milliseconds) {
        return (milliseconds / (1000 * 60));
    }

    public static long millisecondsToHours(long milliseconds) {
        return (milliseconds / (1000 * 60 * 60));
    }

    public static long millisecondsToDays(long milliseconds) {
        return (milliseconds / (1000 * 60 * 60 * 24));
    }

    /**
     * 86400000 still fits in an int, but multiplying it by a day count in int arithmetic overflows
     * from 25 days on.
     */
    public static int MillisecondsPerDay = 1000 * 60 * 60 * 24;
    public static int MillisecondsPerHour = 1000 * 60 * 60;
    public static int MillisecondsPerMinute = 1000 * 60;
}
