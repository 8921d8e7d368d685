package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;

/**
 * Thread safe immutable value object, described by the coordinates for latitude and longitude. The getters provide a variety of ways to get
 * the coordinate depending on how you want to specify if it is above or below the equator (or meridian).
 */
@StagingApi
public class GeospatialCoordinates implements Serializable {

    private static final long serialVersionUID = -6057677284711881914L;

    /********************************************************************************************
     * Static constants
     ********************************************************************************************/

    /**
     * Replacement for negative latitudes
     */
    public enum LatitudeDirection {
        NORTH, SOUTH;
    }

    /**
     * Replacement for negative longitudes
     */
    public enum LongitudeDirection {
        EAST, WEST;
    }

    /** Latitude magnitude of this coordinate, in degrees. Value is null if not known */
    private final Double latitude;

    /*
     * Why the enum.... Dealing with negatives when people write and speak directions and coordicnates using non-negative values with the NSEW
     * notation. See actual usage for what we'll handle and good article http://en.wikipedia.org/wiki/Latitude . If it's 23.1 N, the
     * representation would be (23.1, NORTH). Negative SOUTH values work also, i.e. (-23.1, SOUTH) means 23.1 N
     */
    private final LatitudeDirection latitudeDirection;

    /** Longitude magnitude of this coordinate, in degrees. Value is null if not known */
    private final Double longitude;

    /*
     * Why the enum.... Dealing with negatives when people write and speak directions and coordicnates using non-negative values with the NSEW
     * notation. See actual usage for what we'll handle and good article http://en.wikipedia.org/wiki/Longitude . If it's 56.7 E, the
     * representation would be (56.7, EAST). Negative WEST values work also, i.e. (-56.7, WEST) means 56.7 E.
     */
    private final LongitudeDirection longitudeDirection;

    /**
     * Mutable, single-threaded builder; every field starts null, meaning unknown, and build()
     * copies the current values so the builder can be reused.
     */
    public static class CoordinatesBuilder {

        private Double latitude = null;
        private LatitudeDirection latitudeDirection = null;
        private Double longitude = null;
        private LongitudeDirection longitudeDirection = null;

        public GeospatialCoordinates build() {
            return new GeospatialCoordinates(this);
        }

        /**
         * Degrees plus decimal minutes; e.g. 51 degrees 30.6 minutes becomes 51 + 30.6/60 = 51.51
         * degrees.
         */
        public CoordinatesBuilder withLatitude(int latitudeDegrees, double latitudeMinutes, LatitudeDirection latitudeDirection) {
            return withLatitude(latitudeDegrees + (latitudeMinutes / 60.0d), latitudeDirection);
        }

        /**
         * Degrees, minutes and seconds; e.g. 51, 30, 36.0 becomes 51 + 0.5 + 0.01 = 51.51 degrees.
         */
        public CoordinatesBuilder withLatitude(int latitudeDegrees, int latitudeMinutes, double latitudeSeconds,
                LatitudeDirection latitudeDirection) {
            return withLatitude(latitudeDegrees + (latitudeMinutes / 60.0d) + (latitudeSeconds / 3600.0d), latitudeDirection);
        }

        public CoordinatesBuilder withLatitude(double latitude, LatitudeDirection latitudeDirection) {
            // A negative value with a known direction is normalised to a non-negative magnitude
            // with the opposite direction, so (-23.1, SOUTH) is stored as (23.1, NORTH). With a
            // null direction the sign is kept as given.
            if ((latitude < 0) && (latitudeDirection != null)) {
                // precisely one of them must be positive, so swap directions and set latitude positive
                latitudeDirection = LatitudeDirection.values()[1 - latitudeDirection.ordinal()];
                latitude = -latitude;
            }
            this.latitude = latitude;
            this.latitudeDirection = latitudeDirection;
            return this;
        }

        public CoordinatesBuilder withLongitude(int longitudeDegrees, double longitudeMinutes, LongitudeDirection longitudeDirection) {
            return withLongitude(longitudeDegrees + (longitudeMinutes / 60.0d), longitudeDirection);
        }

        public CoordinatesBuilder withLongitude(int longitudeDegrees, int longitudeMinutes, double longitudeSeconds,
                LongitudeDirection longitudeDirection) {
            return withLongitude(longitudeDegrees + (longitudeMinutes / 60.0d) + (longitudeSeconds / 3600.0d), longitudeDirection);
        }

        /**
         * Same normalisation as withLongitude's latitude counterpart: (-56.7, WEST) is stored as
         * (56.7, EAST); a null direction leaves the sign untouched.
         */
        public CoordinatesBuilder withLongitude(double longitude, LongitudeDirection longitudeDirection) {
            if ((longitude < 0) && (longitudeDirection != null)) {
                // precisely one of them must be positive, so swap directions and set longitude positive
                longitudeDirection = LongitudeDirection.values()[1 - longitudeDirection.ordinal()];
                longitude = -longitude;
            }
            this.longitude = longitude;
            this.longitudeDirection = longitudeDirection;
            return this;
        }
    }

    private GeospatialCoordinates(CoordinatesBuilder builder) {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.latitudeDirection = builder.latitudeDirection;
        this.longitudeDirection = builder.longitudeDirection;
    }

    /**
     * No-argument constructor yielding all-null fields, for serialization frameworks that
     * instantiate reflectively.
     */
    private GeospatialCoordinates() {
        this(new GeospatialCoordinates.CoordinatesBuilder());
    }

    /********************************************************************************************
     * Public methods.
     ********************************************************************************************/

    /**
     * Returns the unsigned magnitude of the latitude, together with the direction. Eg in extremis, North Pole is 90 N, South Pole is 90 S.
     * Combine this with {@link #getLatitudeDirection} to get the full latitude.
     */
    public Double getLatitudeMagnitude() {
        return latitude;
    }

    // TODO consider whether should make direction optional; and should have an isNorth -- but better for user to specify dirn
    public LatitudeDirection getLatitudeDirection() {
        return latitudeDirection;
    }

    /**
     * Returns the value for NORTH latitude. A positive value means it is North of the equinoctial; negative means it is South.
     */
    public Double getLatitudeNorth() {
        if (latitude == null) {
            return null;
        }

        // A null direction is read as NORTH, so a signed latitude with no direction is returned
        // with its own sign.
        if ((latitudeDirection == null) || latitudeDirection.equals(LatitudeDirection.NORTH)) {
            return latitude.doubleValue();
        } else {
            return -latitude.doubleValue();
        }
    }

    // TODO consider whether added confusion to user to make directions optional (for longitude or latitude).

    /**
     * Returns the number. May be null if longitude is not known. Its sign is overloaded depending on value of {@link #getLongitudeDirection}
     * . See {@link #getLongitudeEast} to DISAMBIGUATE THE SIGN and always get the logitude relative to EAST (and prime meridian in Greenwich
     * if unknown).
     */
    public Double getLongitudeMagnitude() {
        return longitude;
    }

    /**
     * Returns the direction associated with the longitude, or null if not known. If not known, then assume east.
     * 
     * @return "EAST", "WEST" or null
     */
    public LongitudeDirection getLongitudeDirection() {
        return longitudeDirection;
    }

    /**
     * Returns the value for EAST longitude. A positive value means it is East of the prime meridian; negative means it is West. The prime
     * meridian is the Greenwich one.
     */
    public Double getLongitudeEast() {
        if (longitude == null)
            return null;

        // A null direction is read as EAST, so a signed longitude with no direction is returned
        // with its own sign.
        if ((longitudeDirection == null) || longitudeDirection.equals(LongitudeDirection.EAST)) {
            return longitude.doubleValue();
        } else {
            return -longitude.doubleValue();
        }
    }

    public static class LatitudeLongitudeUtils {
        /**
         * Haversine great-circle distance on a sphere of radius 6371 km. Both points must have
         * latitude and longitude set, since the null Double returned for an unknown value is
         * unboxed here and throws NullPointerException.
         */
        public static double computeDistanceInKilometers(GeospatialCoordinates pt1, GeospatialCoordinates pt2) {
            final double R = 6371d; // Radius of the earth
            double dLat = convertDegreesToRadians(pt2.getLatitudeNorth() - pt1.getLatitudeNorth());
            double dLon = convertDegreesToRadians(pt2.getLongitudeEast() - pt1.getLongitudeEast());
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(convertDegreesToRadians(pt1.getLatitudeNorth()))
                    * Math.cos(convertDegreesToRadians(pt2.getLatitudeNorth())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // atan2 form keeps the angle accurate for nearly coincident and nearly antipodal
            // points; e.g. points 1 degree of latitude apart give about 111.2 km.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double d = R * c;
            return d;
        }

        public static double convertDegreesToRadians(double degrees) {
            return (degrees / 180) * Math.PI;
        }
    }

    /********************************************************************************************
     * Object & Bean overrides for getters
     ********************************************************************************************/

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
        result = prime * result + ((latitudeDirection == null) ? 0 : latitudeDirection.hashCode());
        result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
        result = prime * result + ((longitudeDirection == null) ? 0 : longitudeDirection.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeospatialCoordinates other = (GeospatialCoordinates) obj;
        // Equality compares stored magnitude and direction, so (23.1, NORTH) and (-23.1, null) are
        // unequal although getLatitudeNorth() gives the same value for both.
        if (!(latitude != null ? latitude.equals(other.latitude) : other.latitude == null)) {
            return false;
        }
        if (latitudeDirection != other.latitudeDirection) {
            return false;
        }
        if (!(longitude != null ? longitude.equals(other.longitude) : other.longitude == null)) {
            return false;
        }
        if (longitudeDirection != other.longitudeDirection) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Coordinates[").append(getLatitudeMagnitude()).append(" ").append(getLatitudeDirection())
                .append(", ").append(getLongitudeMagnitude()).append(" ").append(getLongitudeDirection()).append("]").toString();
    }

}
