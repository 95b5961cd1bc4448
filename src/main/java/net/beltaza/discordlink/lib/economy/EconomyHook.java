package net.beltaza.discordlink.lib.economy;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault's economy, found through the server's services manager. Vault's types are only touched
 * when Vault is installed, so the plugin runs without it.
 */
public final class EconomyHook {

    /** How a booking ended. */
    public enum Outcome { DONE, REFUSED, NO_ECONOMY, INVALID }

    /** One booking: refused bookings carry the economy's reason. */
    public record Booking(Outcome outcome, String reason) {
        public boolean refused() {return outcome == Outcome.REFUSED;}
        public boolean done() {return outcome == Outcome.DONE;}
    }

    private final Plugin plugin;
    /** Vault's Economy, held as Object so this class loads without Vault */
    private volatile Object economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    private boolean vault() {
        return plugin.getServer().getPluginManager().getPlugin("Vault") != null;
    }

    /** Looks the economy up; an economy that registers later is found on first use. */
    public void hook() {
        if (!vault()) return;
        try {
            economy = Vault.find(plugin);
            if (economy != null) plugin.getLogger().info("Economy hooked: " + Vault.name(economy) + ".");
        } catch (LinkageError e) {
            plugin.getLogger().warning("Vault is installed but does not fit this plugin (" + e + ").");
        }
    }

    public boolean available() {
        if (economy == null) hook();
        return economy != null;
    }

    /** The player's balance, 0 without an economy. */
    public double balance(OfflinePlayer player) {
        return available() ? Vault.balance(economy, player) : 0;
    }

    /** Pays money to the player. */
    public Booking credit(Player player, double amount) {
        if (!(amount > 0) || !Double.isFinite(amount)) return new Booking(Outcome.INVALID, "not an amount");
        if (!vault()) return new Booking(Outcome.NO_ECONOMY, "no Vault economy is installed");
        if (!available()) return new Booking(Outcome.REFUSED, "no economy is registered with Vault yet");
        try {
            String error = Vault.deposit(economy, player, amount);
            return error == null ? new Booking(Outcome.DONE, "") : new Booking(Outcome.REFUSED, error);
        } catch (RuntimeException | LinkageError e) {
            return new Booking(Outcome.REFUSED, String.valueOf(e));
        }
    }

    /** An amount as shown in messages, two decimals. */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** The only place that names Vault's types. */
    private static final class Vault {

        static Object find(Plugin plugin) {
            RegisteredServiceProvider<Economy> provider = plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return provider == null ? null : provider.getProvider();
        }

        static String name(Object economy) {
            return ((Economy) economy).getName();
        }

        static double balance(Object economy, OfflinePlayer player) {
            return ((Economy) economy).getBalance(player);
        }

        /** null when booked, otherwise the economy's reason */
        static String deposit(Object economy, Player player, double amount) {
            EconomyResponse response = ((Economy) economy).depositPlayer(player, amount);
            if (response != null && response.transactionSuccess()) return null;
            return response == null || response.errorMessage == null || response.errorMessage.isBlank()
                   ? "the economy refused the payment" : response.errorMessage;
        }
    }
}
