package uk.co.beldanor.lib.activities.vehicleselector.api.model;

/**
 * One vehicle type as the server sends it. The quote is present only when a destination was sent.
 */
public class Vehicle {

    private String id;

    private String title;

    private String key;

    private Quote quote;

    private int seats;

    private boolean executive;

    private boolean saloon;

    private boolean wheelChair;

    public String getId() {

        return id;
    }

    public String getTitle() {

        return title;
    }

    public String getKey() {

        return key;
    }

    public Quote getQuote() {

        return quote;
    }

    public int getSeats() {

        return seats;
    }

    public boolean getExecutive() {

        return executive;
    }

    public boolean getSaloon() {

        return saloon;
    }

    public boolean getWheelChair() {

        return wheelChair;
    }
}
