/*
 * Builds two hard-coded LxCard contact profiles in memory, for debugging without real account
 * data. Each method creates a card and sets its name fields and identifier. It then fills one list
 * per entry kind (emails, organizations, addresses, URLs, other accounts, phones) with typed
 * entries, hands each list to the card's setter, and finally sets a note. The two methods share no
 * state, and every call builds new card, list and entry objects. Nothing is read from or written
 * to storage or the network.
 */
package com.welviren.kcode.debug;

import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;

import java.util.ArrayList;
import java.util.List;

public class Debug {

    /**
     * Returns the fuller profile: two entries each for emails, organizations, URLs, other accounts
     * and phones, and one Home address. It sets no prefix or second name, and its note is "q".
     */
    public static LxCard createStaticProfile() {

        LxCard staticCard = new LxCard();

        staticCard.setName("Alex");
        staticCard.setFamilyName("Sample");
        staticCard.setKylookId("QW2313SD2AS");

        // Each list follows the same pattern: one local variable is reassigned to a new object
        // before the second entry is filled. Setting fields on the same object again would put one
        // instance in the list twice, and both slots would show the last values.
        List<EmailClass> emails = new ArrayList<>();
        EmailClass email = new EmailClass();
        email.setType("Personal");
        email.setValue("alexsample@mail.example");
        emails.add(email);
        email = new EmailClass();
        email.setType("Work");
        email.setValue("alexsamplework@mail.example");
        emails.add(email);
        staticCard.setEmails(emails);

        // Both organizations share the job value and differ only in organization name.
        List<OrgClass> orgs = new ArrayList<>();
        OrgClass org = new OrgClass();
        org.setJob("Developer");
        org.setOrganization("Sony");
        orgs.add(org);
        org = new OrgClass();
        org.setJob("Developer");
        org.setOrganization("Microsoft");
        orgs.add(org);
        staticCard.setOrgs(orgs);

        List<AddressClass> addresses = new ArrayList<>();
        // Only one address is added, typed Home, with eight setters called on it, setApCorreos
        // included.
        AddressClass address = new AddressClass();
        address.setDir("Example Street");
        address.setDirExt("31, 10");
        address.setCountry("Spain");
        address.setCp("46183");
        address.setLoc("Paris");
        address.setRegion("Region");
        address.setApCorreos("28080");
        address.setType("Home");
        addresses.add(address);
        staticCard.setAddresses(addresses);

        List<UrlClass> urls = new ArrayList<>();
        UrlClass url = new UrlClass();
        url.setType("Personal");
        url.setValue("www.alexsample.example");
        urls.add(url);
        url = new UrlClass();
        url.setType("Work");
        url.setValue("www.work.com");
        urls.add(url);
        staticCard.setUrls(urls);

        // Both other-account entries carry the same value and differ only by type.
        List<OtherClass> others = new ArrayList<>();
        OtherClass other = new OtherClass();
        other.setType("Facebook");
        other.setValue("alex sample");
        others.add(other);
        other = new OtherClass();
        other.setType("Twitter");
        other.setValue("alex sample");
        others.add(other);
        staticCard.setOthers(others);

        // The phone types and numbers are identical in both profiles.
        List<PhoneClass> phones = new ArrayList<>();
        PhoneClass phone = new PhoneClass();
        phone.setType("Personal");
        phone.setValue("+3011111111");
        phones.add(phone);
        phone = new PhoneClass();
        phone.setType("Work");
        phone.setValue("+3022222222");
        phones.add(phone);
        staticCard.setPhones(phones);

        staticCard.setNote("q");

        return staticCard;
    }

    /**
     * Returns a sparser variant. It also sets a prefix and a second name, but keeps one entry each
     * for emails, organizations, addresses and URLs, while other accounts and phones keep two
     * entries.
     */
    public static LxCard createStaticProfile2() {

        LxCard staticCard = new LxCard();

        // The identifier differs from the first profile's, so the two cards carry distinct ids
        // when used together.
        staticCard.setKylookId("ASample");
        staticCard.setPrefix("Mr");
        staticCard.setName("A.");
        staticCard.setSecondName("S.");
        staticCard.setFamilyName("Sample");

        // The single email reuses the first profile's work address, so the two cards overlap on
        // that value.
        List<EmailClass> emails = new ArrayList<>();
        EmailClass email = new EmailClass();
        email.setType("Work");
        email.setValue("alexsamplework@mail.example");
        emails.add(email);
        staticCard.setEmails(emails);

        List<OrgClass> orgs = new ArrayList<>();
        OrgClass org = new OrgClass();
        org.setJob("Project Manager");
        org.setOrganization("Sony");
        orgs.add(org);
        staticCard.setOrgs(orgs);

        List<AddressClass> addresses = new ArrayList<>();
        AddressClass address = new AddressClass();
        address.setDir("Eadsadasdasd");
        address.setDirExt("31, 10");
        address.setCountry("Spain");
        address.setCp("46183");
        address.setLoc("Paris");
        address.setRegion("adasdadasn");
        address.setApCorreos("28080");
        address.setType("Home");
        addresses.add(address);
        staticCard.setAddresses(addresses);

        List<UrlClass> urls = new ArrayList<>();
        UrlClass url = new UrlClass();
        url.setType("Work");
        url.setValue("www.work.com");
        urls.add(url);
        staticCard.setUrls(urls);

        List<OtherClass> others = new ArrayList<>();
        OtherClass other = new OtherClass();
        other.setType("Facebook");
        other.setValue("asdassda");
        others.add(other);
        other = new OtherClass();
        other.setType("Twitter");
        other.setValue("sadasda");
        others.add(other);
        staticCard.setOthers(others);

        List<PhoneClass> phones = new ArrayList<>();
        PhoneClass phone = new PhoneClass();
        phone.setType("Personal");
        phone.setValue("+3011111111");
        phones.add(phone);
        phone = new PhoneClass();
        phone.setType("Work");
        phone.setValue("+3022222222");
        phones.add(phone);
        staticCard.setPhones(phones);

        staticCard.setNote("adsdasadsadasdadsasdasads");

        return staticCard;
    }
}
