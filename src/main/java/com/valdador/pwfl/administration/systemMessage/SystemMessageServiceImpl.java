/*
 * Manages system messages: it validates and saves or updates them, loads one by id, pages through
 * all of them, and turns a user's unread messages into DTOs whose HTML has been cleaned with
 * Jsoup. The constructor builds two safelists once, a broad one for ordinary messages and a narrow
 * one for BANNER messages, and sanitizeMessage picks between them by message type. The class-level
 * @Transactional runs each public method in a transaction.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SystemMessageServiceImpl extends EditableServiceImpl<SystemMessage, Long, SystemMessageDao> implements SystemMessageService {

	private final Safelist safelist;
	private final Safelist bannerSafelist;

	@Autowired
	public void setDao(SystemMessageDao dao) {
		this.dao = dao;
	}

	@Autowired
	private UserGroupFinder userGroupFinder;

	@Autowired
	private MessageHelperBean messageHelperBean;

	public SystemMessageServiceImpl() {

		// Adds media elements and their attributes to Jsoup's relaxed list; link href values must
		// use http or https, and any other scheme is stripped.
		Safelist safelist = Safelist
				.relaxed()
				.addTags("video", "source", "center", "track")
				.addAttributes("video", "width", "controls", "autoplay")
				.addAttributes("source", "src", "type")
				.addAttributes("track", "src", "label", "kind", "srclang", "default")
				.addAttributes("a", "href", "target")
				.addProtocols("a", "href", "http", "https");

		// The style attribute is allowed per tag, so a tag missing from this list loses its style
		// attribute even where the safelist keeps the tag itself.
		final List<String> safeTags = Arrays.asList("a", "b", "blockquote", "br", "caption", "cite", "code", "col", "colgroup", "dd", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6", "i", "img", "li", "ol", "p", "pre", "q", "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "u", "ul", "video", "source", "center", "track");
		for (String safeTag : safeTags) {
			safelist.addAttributes(safeTag, "style");
		}
		this.safelist = safelist;

		// Banners start from simpleText, which allows only basic inline formatting, and add font,
		// div, span and links, again restricted to http and https.
		final Safelist bannerSafelist = Safelist
				.simpleText()
				.addTags("font", "div", "span")
				.addTags("a")
				.addAttributes("a", "href", "target")
				.addProtocols("a", "href", "http", "https");

		final List<String> bannerSafeTags = Arrays.asList("b", "em", "i", "strong", "u", "a", "font", "div", "span");
		for (String safeTag : bannerSafeTags) {
			bannerSafelist.addAttributes(safeTag, "style");
		}
		this.bannerSafelist = bannerSafelist;
	}

	@Override
	public CountedResult<SystemMessage> getSystemMessages(Integer start, Integer limit, String orderBy, SortDirection orderDirection) {
		// Start and limit page through the whole message table with no filtering, sorted by the
		// given column and direction.
		return getCountedResult(DetachedCriteria.forClass(SystemMessage.class), new Sorter(orderBy, orderDirection), start, limit);
	}

	@Override
	public List<SystemMessageDto> getNewSystemMessagesForUser(String userName, boolean afterLogin) {
		// The DTO carries only the id, the sanitized message and the type, so the raw stored HTML
		// never reaches the caller through this method.
		List<SystemMessage> systemMessages = dao.getNewSystemMessagesForUser(userName, afterLogin);
		return systemMessages.stream()
				.map(systemMessage -> SystemMessageDto
						.builder()
						.id(systemMessage.getId())
						.message(sanitizeMessage(systemMessage.getMessage(), systemMessage.getMessageType()))
						.messageType(systemMessage.getMessageType())
						.build())
				.collect(Collectors.toList());
	}

	@Override
	public SystemMessage get(Long id) {
		SystemMessage systemMessage = dao.get(id);
		if (systemMessage == null) {
			// A missing id raises SystemMessageNotFoundException instead of returning null, so
			// updateSystemMessage can rely on a non-null result.
			throw new SystemMessageNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_komunikatu_o_podanym_id", new Object[]{ id }));
		}
		return systemMessage;
	}

	@Override
	public Long save(SystemMessage systemMessage) {
		validate(systemMessage);
		return dao.save(systemMessage);
	}

	@Override
	public String sanitizeMessage(String message, SystemMessageType messageType) {
		if (message == null)
			return "";
		return Jsoup.clean(message, messageType == SystemMessageType.BANNER ? this.bannerSafelist : this.safelist);
	}

	@Override
	public void validate(SystemMessage systemMessage) {
		if (StringUtils.isBlank(systemMessage.getMessage()))
			throw new EmptyPropertyException(messageHelperBean.getMessage("Wiadomosc"));

		// The limit counts the raw message including its markup, before any sanitizing: 4000
		// characters pass and 4001 fail.
		if (systemMessage.getMessage().length() > 4000)
			throw new ServiceException(messageHelperBean.getMessage("Przekroczono_limit_znakow", new Object[]{ 4000 }));

		if (systemMessage.getStartDate() == null)
			throw new EmptyPropertyException(messageHelperBean.getMessage("Data_rozpoczecia"));

		// The finish date must be strictly after the start date, so equal dates are rejected; a
		// null finish date is allowed.
		if (systemMessage.getFinishDate() != null && !systemMessage.getFinishDate().after(systemMessage.getStartDate())) {
            throw new ServiceException(messageHelperBean.getMessage("Data_zakonczenia_musi_byc_pozniejsza_niz_data_rozpoczecia"));
        }
	}

	@Override
	public SystemMessage updateSystemMessage(Long id, SystemMessage systemMessage) {
		// Validation runs before the stored message is loaded, so invalid input fails even for an
		// unknown id; the incoming object's own id is never read.
		validate(systemMessage);
		SystemMessage savedSystemMessage = get(id);
		savedSystemMessage.setMessage(systemMessage.getMessage());
		savedSystemMessage.setMessageType(systemMessage.getMessageType());
		savedSystemMessage.setStartDate(systemMessage.getStartDate());
		savedSystemMessage.setFinishDate(systemMessage.getFinishDate());
		savedSystemMessage.setGroups(systemMessage.getGroups());
		savedSystemMessage.setAfterLogin(systemMessage.isAfterLogin());
		savedSystemMessage.setEnabled(systemMessage.isEnabled());
		dao.update(savedSystemMessage);
		return savedSystemMessage;
	}

}
