package hu.valrerex.lusteriahu2;

public final class Manifest {

    public static final class permission {
        /**
         * Holds the exact permission name string, prefixed hu.valrerex.lusteriahu rather than this
         * package.
         */
        public static final String MAPS_RECEIVE = "hu.valrerex.lusteriahu.permission.MAPS_RECEIVE";
    }

}
