/*
 * Serves and stores user avatar images. A read returns the stored image for a user name, or shared
 * default bytes when none exists. An upload is checked for size, for an image type guessed from
 * its file name and for being non-empty. It is then handed with a crop rectangle to the service
 * under the current user's name, and the service's resulting bytes are returned.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.i18n.MessageHelper;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("users/avatar")
public class UserAvatarController {

	private static final Logger log = LoggerFactory.getLogger(UserAvatarController.class);

	@Autowired
	private UserAvatarService userAvatarService;
	
	@RequestMapping
	@ResponseBody
	public byte[] getAvatar(@RequestParam("userName") String userName, @RequestParam("miniAvatar") boolean miniAvatar) {
		Optional<byte[]> avatar = userAvatarService.getUserAvatarImage(userName, miniAvatar);
		// orElseGet only builds the fallback when the service returns an empty Optional.
		return avatar.orElseGet(() -> UserAvatarProperties.DEFAULT_AVATAR);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> handleAvatarUpload(
			@RequestParam("file") MultipartFile file,
			@RequestParam("x") Integer x,
			@RequestParam("y") Integer y,
			@RequestParam("w") Integer width,
			@RequestParam("h") Integer height
	) {
		// limit of 5 MB
		if (file.getSize() > 5242880L) {
			// 5242880 is 5 × 1024 × 1024; the reply is the localized text followed by ": 5".
			return new ResponseEntity<>(MessageHelper.getMessage("Maksymalny_rozmiar_pliku_MB") + ": " + 5L, HttpStatus.BAD_REQUEST);
		}
		// The type comes from the original file name's extension, not the bytes, so "photo.png"
		// counts as an image whatever it contains.
		String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file.getOriginalFilename());
		if (!mimeType.startsWith("image/")) {
			return new ResponseEntity<>(MessageHelper.getMessage("Nieoprawny_typ_pliku"), HttpStatus.BAD_REQUEST);
		}

		if (!file.isEmpty()) {
			// (x, y) is the top-left corner of the crop area, with w and h as its size.
			Rectangle r = new Rectangle(new Point(x, y));
			r.width = width;
			r.height = height;
			try {
				// UserContext.current() throws ContextNotActiveException when no user context is
				// active; that case is answered with a 500 below.
				Optional<byte[]> avatar = userAvatarService.saveUserAvatar(UserContext.current().getUser().getUserName(), file.getBytes(), r);
				// An empty result from the service falls through to the 400 "no file chosen" reply
				// below.
				if (avatar.isPresent()) {
					return new ResponseEntity<>(avatar.get(), HttpStatus.OK);
				}
			} catch (ContextNotActiveException | IOException e) {
				log.error("Cannot save avatar: " + e.getMessage());
				return new ResponseEntity<>(MessageHelper.getMessage("Blad_zapisu_awatara"), HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}

		return new ResponseEntity<>(MessageHelper.getMessage("Nie_wybrano_pliku"), HttpStatus.BAD_REQUEST);
	}
}
